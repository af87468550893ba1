package com.raltetix.common.net.ftp;

import com.raltetix.common.net.configuration.NetPropertiesConfiguration;
import com.raltetix.exception.ApplicationException;

public class FtpConnectionFactory {

	// las propiedades del conector deberan ser almacenadas con el prefijo
	// "ftp.connection." 
	public static FtpConnection getFtpConnection(String name) throws ApplicationException {

		FtpConnection ftpConnection = null;

		String type = NetPropertiesConfiguration.getInstance()
				.		getValorPropiedad(FtpConnection.PROPS_KEY_PREFIX + name + "." + FtpConnection.TYPE_KEY);

		// The lookup ignores case and throws SystemException for a missing or unknown type, so the
		// switch only receives FTP or SFTP.
		FtpType ftpType = FtpType.getFtpTypeByDesc(type);

		switch (ftpType) {
		case SFTP:
			ftpConnection = new SftpConnection();
			break;
		case FTP:
			ftpConnection = new FtpPlainConnection();
			break;	
		default:
			break;
		}
		
		// Reads the remaining keys under the same prefix and opens the session before the
		// connection is returned.
		ftpConnection.initConnection(name);

		return ftpConnection;
	}
	
	
	/**
	 * Metodo alternativo para obtener la conexion a un servidor FTP, se proporcionan los atributos necesarios para conectarse
	 * dinamicamente al FTP.
	 * 
	 * @param host
	 * @param port
	 * @param user
	 * @param password
	 * @param basePath
	 * @param protocol
	 * @return
	 * @throws ApplicationException
	 */
	public static FtpConnection getFtpConnection(String host,String port,String user,String password,String basePath, String protocol) throws ApplicationException {

		FtpConnection ftpConnection = null;
		// protocol follows the same rules as the "type" property: case is ignored, and null or
		// unknown values throw.
		FtpType ftpType = FtpType.getFtpTypeByDesc(protocol);

		switch (ftpType) {
		case SFTP:
			ftpConnection = new SftpConnection();
			break;
		case FTP:
			ftpConnection = new FtpPlainConnection();
			break;	
		default:
			break;
		}
		
		ftpConnection.initConnection(host, port, user, password, basePath);

		return ftpConnection;
	}

}

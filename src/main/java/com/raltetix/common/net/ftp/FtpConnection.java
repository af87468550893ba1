/*
 * Abstract base for a remote file-transfer connection. It fills host, port, user, password and
 * base path in one of two ways: from the net configuration properties under a connection name, or
 * from values passed in directly. It then calls the subclass's no-argument initConnection() to
 * open the session. Subclasses implement the upload, download, listing, directory and delete
 * operations against these protected fields, which stay set for the life of the instance.
 */
package com.raltetix.common.net.ftp;

import com.raltetix.common.net.configuration.NetPropertiesConfiguration;
import com.raltetix.exception.ApplicationException;
import com.raltetix.exception.SystemException;

import java.io.File;
import java.util.Collection;

public abstract class FtpConnection {

	/**
	 * Populated by either public initConnection overload before the abstract hook runs; subclasses
	 * read them when connecting and when building remote paths.
	 */
	protected String host;
	protected Integer port;
	protected String user;
	protected String password;
	protected String path;
	

	// Claves implicitas en el properties
	// A estas claves debe anteponerse opcionalmente una "llave" que identifique
	// una configuracion especifica
	protected static final String PROPS_KEY_PREFIX = "ftp.connection.";
	
	/**
	 * Suffixes joined to PROPS_KEY_PREFIX and the connection name, e.g. name "pagos" with HOST_KEY
	 * gives "ftp.connection.pagos.host".
	 */
	protected static final String HOST_KEY = "host";
	protected static final String PORT_KEY = "port";
	protected static final String USER_KEY = "user";
	protected static final String PASS_KEY = "password";
	protected static final String PATH_KEY = "path";
	/**
	 * Read by FtpConnectionFactory, not by this class, to pick the implementation from FtpType.
	 */
	protected static final String TYPE_KEY = "type";
	
	
	
	public void initConnection(String connectionName) throws ApplicationException {
		
		host = NetPropertiesConfiguration.getInstance().getValorPropiedad(PROPS_KEY_PREFIX + connectionName + "." + HOST_KEY);
		String portStr = NetPropertiesConfiguration.getInstance().getValorPropiedad(PROPS_KEY_PREFIX + connectionName + "." + PORT_KEY);
		try {
			// Integer.valueOf rejects both a missing key (null) and non-numeric text, so an absent
			// port fails here before any network work; the cause is not kept in the rethrown
			// SystemException.
			port = Integer.valueOf(portStr);
		}catch(Exception e) {
			throw new SystemException("El valor del puerto debe ser numerico: " + portStr);
		}
		
		user = NetPropertiesConfiguration.getInstance().getValorPropiedad(PROPS_KEY_PREFIX  + connectionName + "." + USER_KEY);
		// Unlike the other keys, the password is looked up with an extra "encrypted." prefix, e.g.
		// "encrypted.ftp.connection.pagos.password".
		password = NetPropertiesConfiguration.getInstance().getValorPropiedad("encrypted." + PROPS_KEY_PREFIX  + connectionName +"." +PASS_KEY);
		path = NetPropertiesConfiguration.getInstance().getValorPropiedad(PROPS_KEY_PREFIX + connectionName + "." + PATH_KEY);
		// Runs last, so the subclass connects with every field already assigned.
		initConnection();
	}
	
	
	/**
	 * Otra forma de inicializar la conexion ingresando valores dinamicos.
	 * @param host
	 * @param port
	 * @param user
	 * @param password
	 * @param basePath
	 * @throws ApplicationException
	 */
	public void initConnection(String host, String port, String user, String password, String basePath) throws ApplicationException {
		this.host = host;
		this.user = user;
		this.password = password;
		this.path = basePath;
		try {
			// Parsed after the other fields are assigned, so a bad port leaves host, user,
			// password and path already overwritten when the exception is thrown.
			this.port = Integer.valueOf(port);
		}catch(Exception e) {
			throw new SystemException("El valor del puerto debe ser numerico: " + port);
		}
		initConnection();
	}
	
	/**
	 * Subclass hook that opens the real session from the fields above; both public overloads end
	 * by calling it.
	 */
	protected abstract void initConnection() throws ApplicationException ;

	
	public abstract void closeFtpResources() throws ApplicationException;
	
	public abstract void transferFile(File file) throws ApplicationException ;

	public abstract void transferFile(String localPath) throws ApplicationException ;

	public abstract void transferFile(String remoteDir, File file) throws ApplicationException ;

	public abstract void transferFile(String remoteDir, String localPath) throws ApplicationException;

	public abstract File[] downloadFilesInDir(String localDir) throws ApplicationException;

	public abstract File[] downloadFilesInDir(String remoteDir, String localDir) throws ApplicationException;

	public abstract File[] downloadFilesInDir(Collection namesFilesDownload, String localDir) throws ApplicationException;

	public abstract File downloadFile(String remotePath, String localPath) throws ApplicationException ;
	
	public abstract String[] listDirContent(String remotePath);
	public abstract String[] listDirContent();
	
	public abstract void createDirectory(String name) throws ApplicationException;
	public abstract boolean existDirectory(String remotePath) ;
	public abstract boolean existFile(String remotePath);
	
	public abstract void delete(String remoteFile) throws ApplicationException;

}

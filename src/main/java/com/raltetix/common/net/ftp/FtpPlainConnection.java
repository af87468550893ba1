/*
 * Plain FTP implementation built on the Apache Commons Net FTPClient. initConnection() connects,
 * logs in, checks the reply and moves to the base path, and most operations then reuse that
 * client, building remote paths by joining the base path and the argument. Downloading a
 * collection of names takes a different route over raw sockets. A control socket carries the
 * greeting, USER/PASS, CWD and TYPE I. A PASV data socket is opened for each file, and getReply
 * reads exactly one reply per command sent.
 */
package com.raltetix.common.net.ftp;

import com.raltetix.exception.ApplicationException;
import com.raltetix.exception.SystemException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.StringTokenizer;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.Logger;

public class FtpPlainConnection extends FtpConnection {

	/**
	 * Stays null until initConnection() runs, so every FTPClient-based operation requires
	 * initialization first.
	 */
	private FTPClient ftpClient = null;
	
	private static final Logger logger = Logger.getLogger(FtpPlainConnection.class.getName());

	protected void initConnection() throws ApplicationException {
		ftpClient = new FTPClient();
		try {
			ftpClient.connect(host, port);
			// The SystemExceptions thrown inside this try are caught by the catch below and
			// rewrapped with the generic message, so the specific login or reply message survives
			// only as the cause.
			if (!ftpClient.login(user, password)) {
				ftpClient.logout();
				throw new SystemException("Excepcion de login al servidor FTP: " + host + ":" + port);
			}
			// Taken after login, so this is the reply code of the login exchange;
			// isPositiveCompletion accepts only 2xx codes.
			int reply = ftpClient.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				ftpClient.disconnect();
				throw new SystemException("Respuesta de conexion al ftp invalida (" + reply + ") en el servidor: " + host + ":" + port);
			}
			// Makes the base path the working directory, so bare names in later
			// storeFile/retrieveFile calls resolve inside it.
			ftpClient.changeWorkingDirectory(path);
		} catch (Exception ioe) {
			throw new SystemException("Excepcion desconocida de conexion a ftp: ", ioe);
		}
		// Reached only on success, since each failure above throws.
		logger.info("Conectado al servidor FTP: " + host + ":" + port);
	}

	public void closeFtpResources() throws ApplicationException {
		// Skips an uninitialized or already disconnected client, so a second call does nothing.
		if (ftpClient != null && ftpClient.isConnected()) {
			try {
				// The inner finally runs disconnect even when logout throws; IOExceptions from
				// either call are logged, not propagated.
				try {
					ftpClient.logout();
				} finally {
					ftpClient.disconnect();
				}
			} catch (IOException e) {
				logger.error("IOException al desconectandose del servidor ftp: " + host + ":" + port, e);
			}
		}
	}

	/**
	 * Transfiere el File PARAM file al directorio de trabajo actual del servidor.
	 * 
	 * @param file
	 */
	public void transferFile(File file) throws ApplicationException {
		// "." tells the three-argument overload to store under the bare file name in the current
		// working directory.
		transferFile(".", file);
	}

	public void transferFile(String localPath) throws ApplicationException {
		transferFile(".", localPath);
	}

	public void transferFile(String remoteDir, File file) throws ApplicationException {
		InputStream in = null;
		// Checked before opening the stream, so a missing local file fails without contacting the
		// server.
		if (!file.exists())
			throw new SystemException("El archivo especificado para realizar la transferencia no existe");
		try {
			in = new FileInputStream(file);
			// Binary type sends the bytes unchanged, with no line-ending conversion.
			ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
			boolean respuestaFtp;
			// A non-null, non-"." directory prefixes the name, e.g. "in" and report.txt give
			// "in/report.txt", relative to the working directory unless the directory is absolute.
			if (remoteDir != null && !remoteDir.equals(".")) {
				respuestaFtp = ftpClient.storeFile(new StringBuilder(remoteDir).append("/").append(file.getName()).toString(), in);
			} else {
				respuestaFtp = ftpClient.storeFile(file.getName(), in);
			}
			// storeFile returns false on a negative server reply; this SystemException is not
			// caught below, since that catch only handles IOException.
			if (!respuestaFtp) {
				throw new SystemException("No se pudo transferir el archivo al ftp: " + host + ":" + port);
			}
		} catch (IOException ioe) {
			throw new SystemException("Excepcion I/O transfiriendo el archivo a ftp", ioe);
		} finally {
			// Closing runs on every outcome; a failure to close is only logged as a warning.
			try {
				in.close();
			} catch (Exception e) {
				logger.warn("Error cerrando los recursos del ftp: " + e);
			}
		}
	}

	public void transferFile(String remoteDir, String localPath) throws ApplicationException {
		File file = new File(localPath);
		if (!file.exists())
			throw new SystemException("El archivo especificado para realizar la transferencia no existe");
		transferFile(remoteDir, file);
	}

	// obtener el nombre de un archivo a partir de su ruta
	private String getFileName(String path) {
		try {
			// lastIndexOf gives -1 when there is no separator, so the substring starts at 0 and
			// the whole path is returned; with "/" as separator, "dir/a.txt" yields "a.txt".
			return path.substring(path.lastIndexOf(File.separator) + 1, path.length());
		} catch (Exception e) {
			return path;
		}
	}

	/**
	 * Todos los archivos deberan de estar en el directorio base especificado en las
	 * propiedades
	 */
	public File[] downloadFilesInDir(String localDir) throws ApplicationException {
		// "." selects the base path itself in the two-argument overload.
		return downloadFilesInDir(".", localDir);
	}

	/**
	 * Todos los archivos deberan de estar en el directorio base especificado en las
	 * propiedades
	 */
	public File[] downloadFilesInDir(String remoteDir, String localDir) throws ApplicationException {
		FTPFile[] filesInDir = null;
		ArrayList<File> downloadsFiles = new ArrayList<File>();
		try {

			// path and remoteDir are concatenated with no separator, so one of them must supply
			// the slash, e.g. "/out/" plus "in" gives "/out/in".
			if (remoteDir != null && !remoteDir.equals(".")) {
				filesInDir = ftpClient.listFiles(path + remoteDir);
			} else {
				filesInDir = ftpClient.listFiles(path);
			}

			// A missing or empty directory throws instead of returning an empty result.
			if (filesInDir == null || filesInDir.length == 0) {
				throw new SystemException("El directorio " + remoteDir + " no existe en el FTP o no tiene archivos para descargar");
			}
			for (FTPFile file : filesInDir) {
				// Only regular files are downloaded; subdirectories and the "." and ".." entries
				// are skipped.
				if (file.isFile() && !file.getName().equals(".") && !file.getName().equals("..")) {
					// new File(name).getName() drops any directory part, so a server name
					// containing a separator, such as "../x", differs from itself and is rejected
					// before it reaches a local path.
					if (!new File(file.getName()).getName().equals(file.getName())) {
						throw new SystemException("Nombre de archivo invalido en el FTP: " + file.getName());
					}
					if (remoteDir != null && !remoteDir.equals(".")) {
						filesInDir = ftpClient.listFiles(path + remoteDir);
						downloadsFiles.add(downloadFile(remoteDir + "/" + file.getName(), localDir + "/" + file.getName()));
					} else {
						downloadsFiles.add(downloadFile(file.getName(), localDir + "/" + file.getName()));
					}
				}
			}
		} catch (IOException ioe) {
			throw new SystemException("Ocurrio una excepcion (I/O) copiando el directorio del FTP (" + remoteDir + ") al directorio local (" + localDir + ") ",
					ioe);
		}

		// Returns null, not an empty array, when the listing held no regular files, e.g. only
		// subdirectories.
		if (downloadsFiles.size() > 0)
			return downloadsFiles.toArray(new File[0]);
		return null;
	}

	/**
	 * localPath is the complete local file path. The file is created or truncated before
	 * the transfer starts, and the returned File points at that path.
	 */
	public File downloadFile(String remotePath, String localPath) throws ApplicationException {
		File newFile = new File(localPath);
		OutputStream stream = null;
		try {

			stream = new FileOutputStream(localPath);
			ftpClient.setFileTransferMode(FTPClient.BINARY_FILE_TYPE);
			// Binary type so the local copy matches the remote bytes exactly.
			ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
			// remotePath resolves against the working directory; false means a negative completion
			// reply.
			if (!ftpClient.retrieveFile(remotePath, stream)) {
				throw new SystemException("No se pudo descargar el archivo del ftp: " + remotePath);
			}

		} catch (FileNotFoundException fnfe) {
			throw new SystemException("No es posible crear el archivo local: " + localPath, fnfe);
		} catch (IOException ioe) {
			throw new SystemException("Ocurrio una excepcion (I/O) copiando el archivo del FTP (" + remotePath + ") al directorio local (" + localPath + ") ",
					ioe);
		} finally {
			if (stream != null) {
				try {
					stream.flush();
					stream.close();
				} catch (Throwable thr) {

					logger.warn("error cerrando recursos de escritura: en FtpPlainConnection.downloadFile()", thr);
				}
			}
		}
		return newFile;
	}

	public String[] listDirContent(String remotePath) {
		FTPFile[] filesInDir = null;
		ArrayList<String> filesNames = new ArrayList<String>();
		try {
			// "." lists the base path; any other value is passed to the server as given, without
			// the base path prefix.
			if (remotePath.equals(".")) {
				filesInDir = ftpClient.listFiles(path);
			} else {
				filesInDir = ftpClient.listFiles(remotePath);
			}
			if (filesInDir == null || filesInDir.length == 0) {
				throw new SystemException("El directorio " + remotePath + " no existe en el FTP o no tiene archivos para descargar");
			}
			for (FTPFile file : filesInDir) {
				// Every entry the server returns is included, directories as well as files.
				filesNames.add(file.getName());
			}
		} catch (IOException ioe) {
			throw new SystemException("Ocurrio una excepcion (I/O) listando el contenido del directorio del FTP (" + remotePath + ") ", ioe);
		}

		if (filesNames.size() > 0)
			return filesNames.toArray(new String[0]);
		return null;
	}

	/**
	 * Crea un directorio a partir del directorio base de la conexion.
	 * 
	 */
	public void createDirectory(String name) throws ApplicationException {
		try {
			// Checked first so that an existing directory produces its own message rather than a
			// generic creation failure.
			if (this.isDirectory(path + name)) {
				throw new SystemException("El Directorio " + name + " ya existe");
			}
			if (!ftpClient.makeDirectory(path + name)) {
				throw new SystemException("No se pudo crear el directorio: " + name);
			}
		} catch (IOException ioe) {
			throw new SystemException("Excepcion I/O creando el directorio: " + name, ioe);
		}

	}

	private boolean isFile(String path) {
		FTPFile myFile = this.getFTPFile(path);
		if (myFile == null)
			return false;

		return myFile.isFile();
	}

	/**
	 * Verify whether the given remote path exists on the server and is a directory.
	 * 
	 * @param path
	 *            the remote path that you want to verify.
	 * @return boolean
	 * @exception SystemException
	 */
	private boolean isDirectory(String path) {
		FTPFile myFile = this.getFTPFile(path);
		if (myFile == null)
			return false;

		return myFile.isDirectory();
	}

	/**
	 * Lists the path directly; if the first entry's name equals the whole path, that entry is
	 * returned. Otherwise it lists the parent and matches parent plus name, e.g. "/out/in" splits
	 * into "", "out", "in", the parent is "/out/", and the entry "in" matches.
	 */
	private FTPFile getFTPFile(String path) {
		FTPFile[] files = null;
		String[] directorys;
		StringBuilder directotyName = null;
		StringBuilder parentName = null;

		try {

			files = ftpClient.listFiles(path);

			// Listing a directory returns its contents, whose first name will not equal the path,
			// so directories fall through to the parent lookup.
			if (files == null || files.length == 0 || !files[0].getName().equals(path)) {

				directorys = path.split("/");

				parentName = new StringBuilder();

				for (int i = 0; i < directorys.length - 1; i++) {
					parentName.append(directorys[i]);
					parentName.append("/");
				}

				// For a single-segment path such as "in", the parent is the empty string.
				files = ftpClient.listFiles(parentName.toString());

				if (files == null || files.length <= 0) {

					return null;

				}

				for (FTPFile file : files) {

					directotyName = new StringBuilder(parentName);
					directotyName.append(file.getName());

					if (directotyName.toString().equals(path)) {
						return file;
					}

				}

				return null;
			}

			return files[0];

		} catch (Exception ioe) {

			// Any exception, runtime ones included, is wrapped, so isFile, isDirectory and the
			// exist methods throw SystemException rather than returning false on server errors.
			throw new SystemException("Excepcion I/O buscando el archivo o directorio: " + path, ioe);
		}

	}

	/**
	 * The argument is appended to the base path by plain concatenation, as in createDirectory.
	 */
	public boolean existDirectory(String remotePath) {
		return isDirectory(path + remotePath);
	}

	public boolean existFile(String remotePath) {
		return isFile(path + remotePath);
	}

	/**
	 * Elimina un archivo relativo al directorio base de la conexion.
	 */
	public void delete(String remoteFile) throws ApplicationException {
		FTPFile[] files = null;
		try {
			files = ftpClient.listFiles(remoteFile);
		} catch (IOException ioe) {
			throw new SystemException("Ocurrio una excepcion (I/O) al buscar el archivo para eliminar", ioe);
		}
		// No listing entries counts as not found, and nothing is deleted.
		if (files == null || files.length == 0) {
			throw new SystemException("Archivo no encontrado en el FTP: " + remoteFile);
		} else {
			try {
				// deleteFile returns false on a negative reply; the target is the base path plus
				// remoteFile.
				if (!ftpClient.deleteFile(path + remoteFile)) {
					throw new SystemException("No se pudo eliminar el archivo del FTP: " + remoteFile);
				}
			} catch (IOException ioe) {
				throw new SystemException("Ocurrio una excepcion (I/O) eliminando el archivo (" + remoteFile + ") ", ioe);
			}
		}
	}

	public String[] listDirContent() {
		return listDirContent(".");
	}

	@Override
	public File[] downloadFilesInDir(Collection namesFilesDownload, String localDir) throws ApplicationException {
		ArrayList<File> downloadsFiles = new ArrayList<File>();

		// Opened outside the try, so a connection failure throws from getSocket without running
		// the cleanup below.
		Socket ftpSocket = this.getSocket();

		BufferedWriter socketWriter = null;
		BufferedReader socketReader = null;
		try {

			InputStream is = ftpSocket.getInputStream();
			OutputStream out = ftpSocket.getOutputStream();

			socketWriter = new BufferedWriter(new OutputStreamWriter(out));
			socketReader = new BufferedReader(new InputStreamReader(is));

			this.loginFTP(user, password, socketWriter, socketReader);
			this.changeDir(path, socketWriter, socketReader);
			this.executeTypeI(socketWriter, socketReader);

			// Elements must be Strings; any other type raises ClassCastException, which the catch
			// below wraps.
			for (String nameFile : (Collection<String>) namesFilesDownload) {
				// The local name is upper-cased while the remote name is kept, e.g. "report.txt"
				// is saved as localDir + "/REPORT.TXT".
				downloadsFiles.add(this.downloadFileWhitSocketConnection(nameFile, localDir + "/" + nameFile.toUpperCase(), socketWriter, socketReader));
			}

		} catch (Exception e) {

			// The first failure aborts the whole batch; files already written stay on disk, but no
			// array is returned.
			throw new SystemException("Excepcion realizando la descarga FTP de archivos del directorio: " + path + " a traves de Sockets", e);

		} finally {

			// Closes the wrappers, then the control socket, whatever the outcome.
			try {

				if (socketWriter != null) {
					socketWriter.close();
				}

				if (socketReader != null) {
					socketReader.close();
				}
				if (ftpSocket != null) {
					ftpSocket.close();
				}

			} catch (Exception e) {

				e.printStackTrace();
			}
		}

		// An empty collection yields null.
		if (downloadsFiles.size() > 0)
			return downloadsFiles.toArray(new File[0]);
		return null;
	}

	/**
	 * Per file: PASV opens the data socket first, then RETR is sent and its preliminary reply
	 * read and checked. Data is copied until the server closes the data connection, and the
	 * completion reply is then read and checked, so the next command's reply is not taken for
	 * this one.
	 */
	private File downloadFileWhitSocketConnection(String fileName, String localPath, BufferedWriter socketWriter, BufferedReader socketReader)
			throws ApplicationException {

		Socket socketData = this.executePasv(socketWriter, socketReader);

		BufferedInputStream fileInput = null;
		BufferedOutputStream fileOutput = null;

		try {
			StringBuilder strCmd = new StringBuilder();
			// FTP commands end with CRLF.
			strCmd.append("RETR").append(" ").append(fileName);
			strCmd.append("\r\n");
			socketWriter.write(strCmd.toString());
			socketWriter.flush();
			String reply = this.getReply(socketWriter, socketReader);
			// Expects a 1xx preliminary reply such as 150; a reply like 550 throws before any
			// local file is created.
			if (!reply.startsWith("1")) {
				throw new SystemException("Respuesta invalida del servidor FTP al descargar el archivo: " + reply);
			}

			// inicia archivo
			fileInput = new BufferedInputStream(socketData.getInputStream());
			// The local file is opened only after the server has accepted RETR.
			fileOutput = new BufferedOutputStream(new FileOutputStream(localPath));

			byte[] buffer = new byte[4096];
			int bytesRead = 0;
			// read returns -1 once the server closes the data connection, which marks end of file.
			while ((bytesRead = fileInput.read(buffer)) != -1) {
				fileOutput.write(buffer, 0, bytesRead);
			}
			fileOutput.flush();
			// finaliza archivo

			reply = this.getReply(socketWriter, socketReader);
			// The completion reply must be 2xx, e.g. 226.
			if (!reply.startsWith("2")) {
				throw new SystemException("Respuesta invalida del servidor FTP al descargar el archivo: " + reply);
			}

			return new File(localPath);

		} catch (Exception e) {

			// Also catches the SystemExceptions above and wraps them again, so the specific reply
			// text travels as the cause.
			throw new SystemException("Excepcion realizando la descarga del archivo: " + fileName, e);

		} finally {

			try {
				if (fileInput != null) {
					fileInput.close();
				}
				if (fileOutput != null) {
					fileOutput.flush();
					fileOutput.close();
				}
				// Each file's data socket is closed here, on success or failure.
				socketData.close();
			} catch (IOException e) {

				e.printStackTrace();
			}
		}

	}

	private void changeDir(String newDir, BufferedWriter socketWriter, BufferedReader socketReader) throws SystemException {
		StringBuilder changeDirCmd = new StringBuilder();
		changeDirCmd.append("CWD ").append(newDir);
		changeDirCmd.append("\r\n");

		try {

			socketWriter.write(changeDirCmd.toString());
			socketWriter.flush();

		} catch (Exception e) {

			throw new SystemException("Excepcion realizando el CD al directorio: " + newDir, e);
		}

		// Called outside the try, so the SystemException that getReply throws propagates without
		// this method's wrapper; the reply text is not examined.
		this.getReply(socketWriter, socketReader);
	}

	private void executeTypeI(BufferedWriter socketWriter, BufferedReader socketReader) throws SystemException {

		try {
			StringBuilder typeCmd = new StringBuilder();
			typeCmd.append("TYPE I");
			typeCmd.append("\r\n");
			socketWriter.write(typeCmd.toString());
			socketWriter.flush();

			this.getReply(socketWriter, socketReader);

		} catch (Exception e) {
			throw new SystemException("Excepcion ejecutando el comando TYPE a traves de sockets", e);
		}

	}

	private Socket executePasv(BufferedWriter socketWriter, BufferedReader socketReader) throws SystemException {
		try {

			StringBuilder pasvCmd = new StringBuilder();
			pasvCmd.append("PASV");
			pasvCmd.append("\r\n");
			socketWriter.write(pasvCmd.toString());
			socketWriter.flush();

			String response = this.getReply(socketWriter, socketReader);

			String ip = null;
			int port = -1;
			int opening = response.indexOf('(');
			int closing = response.indexOf(')', opening + 1);

			// With no closing parenthesis, ip stays null and port -1; the Socket constructor
			// rejects that port, and the error surfaces as the wrapped SystemException.
			if (closing > 0) {
				String dataLink = response.substring(opening + 1, closing);
				StringTokenizer tokenizer = new StringTokenizer(dataLink, ",");
				ip = tokenizer.nextToken() + "." + tokenizer.nextToken() + "." + tokenizer.nextToken() + "." + tokenizer.nextToken();
				port = Integer.parseInt(tokenizer.nextToken()) * 256 + Integer.parseInt(tokenizer.nextToken());
			}

			return new Socket(ip, port);

		} catch (Exception e) {
			throw new SystemException("Excepcion ejecutando el comando PASV a traves de sockets", e);
		}

	}

	/**
	 * Reads one reply from the control connection, up to the last line of a multi-line reply
	 * ("220-..." through "220 ..."), and returns that line. Every command sent is followed by one
	 * call here, so sends and reads stay paired.
	 */
	private String getReply(BufferedWriter socketWriter, BufferedReader socketReader) throws SystemException {
		try {

			String line = socketReader.readLine();
			// A '-' right after the three-digit code marks a multi-line reply; e.g. "220-Welcome"
			// makes end "220 ", and lines are skipped until one starts with it.
			if (line != null && line.length() > 3 && line.charAt(3) == '-') {
				String end = line.substring(0, 3) + " ";
				while (!(line = socketReader.readLine()).startsWith(end));
			}
			// Only the final line is returned; callers judge it by its first digit.
			return line;

		} catch (Exception e) {
			throw new SystemException("Excepcion leyendo la respuesta del socket del servidor FTP: ", e);
		}
	}

	/**
	 * Solicita un acceso al servicio mediante una conexion a socket.
	 * 
	 * @return
	 * @throws ApplicationException
	 */
	private Socket getSocket() throws ApplicationException {
		try {
			// A separate control connection to the same host and port, independent of ftpClient.
			return new Socket(host, port);
		} catch (Exception e) {
			throw new SystemException("No es posible iniciar conexion al servicio: " + host + ":" + port, e);
		}
	}

	/**
	 * LOGIN al servicio ftp a traves de una conexion socket
	 * 
	 * @param username
	 * @param passwd
	 * @param socketWriter
	 * @param socketReader
	 * @throws IOException
	 */
	public void loginFTP(String username, String passwd, BufferedWriter socketWriter, BufferedReader socketReader) throws IOException {

		// Consumes the server greeting (e.g. 220) first; without it, every later reply would be
		// read one command late.
		this.getReply(socketWriter, socketReader);

		StringBuilder userCmd = new StringBuilder();
		userCmd.append("USER").append(" ").append(username);
		userCmd.append("\r\n");
		socketWriter.write(userCmd.toString());
		socketWriter.flush();

		// Reads the USER reply so that the PASS reply read below is matched to PASS.
		this.getReply(socketWriter, socketReader);

		StringBuilder passCmd = new StringBuilder();

		passCmd.append("PASS").append(" ").append(passwd);
		passCmd.append("\r\n");
		socketWriter.write(passCmd.toString());
		socketWriter.flush();

		this.getReply(socketWriter, socketReader);

	}

}

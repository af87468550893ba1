/*
 * Implements the FtpConnection operations over SFTP with the Trilead SSH2 library. initConnection
 * opens a password-authenticated SSH connection and builds the SFTPv3Client that every other
 * method uses, so it must run before any transfer, listing or delete, and closeFtpResources
 * releases both afterwards. Remote paths are built by prefixing the inherited path field to the
 * caller's relative name, and "." stands for the base path itself. Uploads and downloads move data
 * in BUFFER_SIZE chunks addressed by an explicit file offset. Failures are mostly rethrown as
 * SystemException, while the existence checks swallow errors and answer false.
 */
package com.raltetix.common.net.ftp;

import com.raltetix.exception.ApplicationException;
import com.raltetix.exception.SystemException;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.SFTPException;
import com.trilead.ssh2.SFTPv3Client;
import com.trilead.ssh2.SFTPv3DirectoryEntry;
import com.trilead.ssh2.SFTPv3FileAttributes;
import com.trilead.ssh2.SFTPv3FileHandle;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

import org.apache.log4j.Logger;

public class SftpConnection extends FtpConnection {

	private static final Logger logger = Logger.getLogger(SftpConnection.class.getName());
	/**
	 * Connect timeout in milliseconds, passed to Connection.connect.
	 */
	private static final int TIMEOUT = 10000;
	/**
	 * Chunk size for each remote read and write, and the size of the upload input buffer.
	 */
	private static final int BUFFER_SIZE = 1024;
	private Connection con;
	/**
	 * Stays null until initConnection has authenticated, and every file operation goes through it.
	 */
	private SFTPv3Client sftpClient = null;

	@Override
	protected void initConnection() throws ApplicationException {
		try {
			con = new Connection(this.host, this.port);
			con.connect(null, TIMEOUT, 0);
			boolean autenticado = con.authenticateWithPassword(this.user, this.password);
			if (!autenticado) throw new SystemException("Ocurrio un error de autenticacion en el servidor sftp: " + this.host + " con el usuario: " + this.user);
			// The SFTP client is built only after the password is accepted.
			sftpClient = new SFTPv3Client(con);
		} catch (IOException ioe) {
			// Only the host and user are reported; the caught IOException is not attached.
			throw new SystemException("Ocurrio una excepcion de I/O conectandose al servidor sftp: " + this.host + " con el usuario: " + this.user);
		}
		logger.info("Conectado al servidor SFTP: " + this.host + ":" + this.port);
	}

	@Override
	public void closeFtpResources() throws ApplicationException {
		// Each resource is closed in its own try, so a failure closing the client still lets the
		// SSH connection close; errors are only logged.
		try {
			sftpClient.close();
		} catch (Exception e) {
			logger.error("Error cerrando el cliente de sftp de trilead ", e);
		}
		try {
			con.close();
		} catch (Exception e) {
			logger.error("Error cerrando la conexion de sftp de trilead ", e);
		}
	}

	@Override
	/**
	 * Realiza la transferencia del archivo local a este mismo directorio en el
	 * FTP
	 */
	public void transferFile(File file) throws ApplicationException {
		// Passing "." makes the upload land directly in the base path.
		this.transferFile(".", file);
	}

	@Override
	public void transferFile(String localPath) throws ApplicationException {
		this.transferFile(".", localPath);
	}

	@Override
	public void transferFile(String remoteDir, File file) throws ApplicationException {
		SFTPv3FileHandle remoteFile = null;
		BufferedInputStream bufferedInput = null;
		if (!file.exists()) throw new SystemException("El archivo especificado para realizar la transferencia no existe");
		try {
			try {
				// With a subdirectory, the remote name is path + remoteDir + "/" + file name: path
				// "/out/", remoteDir "a" and file "x.txt" give "/out/a/x.txt". The name is plain
				// concatenation, so path must already end with a separator. createFileTruncate
				// creates the file or empties an existing one.
				if (remoteDir != null && !remoteDir.equals(".")) remoteFile = sftpClient.createFileTruncate(new StringBuilder(this.path).append(remoteDir).append("/").append(file.getName()).toString());
				else remoteFile = sftpClient.createFileTruncate(new StringBuilder(this.path).append(file.getName()).toString());
			} catch (IOException ioe) {
				// Any failure opening the remote file is reported as a missing directory.
				throw new SystemException("El directorio " + remoteDir + " no existe en el SFTP");
			}
			bufferedInput = new BufferedInputStream(new FileInputStream(file), BUFFER_SIZE);
			this.createRemoteFile(remoteFile, bufferedInput);
		} catch (IOException ioe) {
			throw new SystemException("Excepcion de I/O ocurrida creando el lector del archivo local " + file.getAbsolutePath(), ioe);
		} finally {
			if (bufferedInput != null) {
				try {
					bufferedInput.close();
				} catch (Exception ex) {
					logger.error(ex);
				}
			}
			if (remoteFile != null && !remoteFile.isClosed()) {
				try {
					sftpClient.closeFile(remoteFile);
				} catch (Exception ex) {
					logger.error(ex);
				}
			}
		}
	}

	@Override
	public void transferFile(String remoteDir, String localPath) throws ApplicationException {
		File file = new File(localPath);
		// Fails early with the same message the File overload uses.
		if (!file.exists()) throw new SystemException("El archivo especificado para realizar la transferencia no existe");
		this.transferFile(remoteDir, file);
	}

	private void createRemoteFile(SFTPv3FileHandle remoteFile, BufferedInputStream bufferedInput) throws ApplicationException {
		int len = BUFFER_SIZE;
		int offset = 0;
		int readed = 0;
		byte[] dst = new byte[BUFFER_SIZE];
		try {
			// The total length comes from available() before reading, and the loop ends once
			// offset reaches it or read returns -1. For 2500 bytes it writes 1024 at offset 0,
			// 1024 at 1024 and 452 at 2048, then offset 2500 stops it. An empty file runs the body
			// once, reads -1 and writes nothing.
			int tam = bufferedInput.available();
			do {
				readed = bufferedInput.read(dst, 0, len);
				if (readed > 0) sftpClient.write(remoteFile, offset, dst, 0, readed);
				offset += readed;
			} while (readed != -1 && offset < tam);
		} catch (SFTPException sftpe) {
			throw new SystemException("Excepcion de sftp ocurrida mientras escribia el archivo en la ruta " + this.host + "/" + this.path, sftpe);
		} catch (IOException ioe) {
			throw new SystemException("Excepcion de I/O ocurrida mientras escribia el archivo en la ruta " + this.host + "/" + this.path, ioe);
		}
	}

	private String getFileName(String localPath) {
		// Returns the text after the last File.separator, or the whole string when there is none.
		return localPath.substring(localPath.lastIndexOf(File.separator) + 1, localPath.length());
	}

	@Override
	/**
	 * Transfiere todos los archivos contenidos en el directorio actual del FTP
	 */
	public File[] downloadFilesInDir(String localDir) throws ApplicationException {
		return this.downloadFilesInDir(".", localDir);
	}

	@Override
	public File[] downloadFilesInDir(String remoteDir, String localDir) throws ApplicationException {
		ArrayList<File> localFiles = new ArrayList<File>();
		Vector<SFTPv3DirectoryEntry> files = null;
		SFTPv3FileAttributes attributes = null;
		try {
			if (remoteDir != null && !remoteDir.equals(".")) {
				files = sftpClient.ls(this.path + remoteDir);
			} else {
				files = sftpClient.ls(this.path);
			}
		} catch (IOException ioe) {
			// A listing failure is reported as a missing directory.
			throw new SystemException("El directorio " + remoteDir + " no existe en el SFTP");
		}
		try {
			for (SFTPv3DirectoryEntry entry : files) {
				if (remoteDir != null && !remoteDir.equals(".")) {
					attributes = sftpClient.stat(this.path + "/" + remoteDir + "/" + entry.filename);
				} else {
					attributes = sftpClient.stat(this.path + "/" + entry.filename);
				}
				if (!attributes.isRegularFile() || entry.filename.equals(".") || entry.filename.equals("..")) continue;
				if (remoteDir != null && !remoteDir.equals(".")) {
					attributes = sftpClient.stat(this.path + "/" + remoteDir + "/" + entry.filename);
					// The remote name stays relative because downloadFile prefixes path itself.
					localFiles.add(this.downloadFile(remoteDir + "/" + entry.filename, localDir + "/" + entry.filename));
				} else {
					localFiles.add(this.downloadFile(entry.filename, localDir + "/" + entry.filename));
				}
			}
		} catch (IOException ioe) {
			throw new SystemException("Ocurrio una excepcion (I/O) copiando el directorio del FTP (" + remoteDir + ") al directorio local (" + localDir + ") ", ioe);
		}
		// Returns null rather than an empty array when nothing was downloaded, so callers must
		// check for null.
		if (localFiles.size() > 0) return localFiles.toArray(new File[] {});
		else return null;
	}

	@Override
	public File downloadFile(String remotePath, String localPath) throws ApplicationException {
		SFTPv3FileHandle fileHandle = null;
		long offset = 0;
		FileOutputStream fos = null;
		File localFile = new File(localPath);
		try {
			// Opening read-only doubles as the existence check; any failure is reported as a
			// missing file.
			fileHandle = sftpClient.openFileRO(this.path + remotePath);
		} catch (IOException ioe) {
			throw new SystemException("Archivo no encontrado en el SFTP: " + remotePath);
		}
		try {
			fos = new FileOutputStream(localPath);
			byte[] buffer = new byte[BUFFER_SIZE];
			int len;
			// Reads each chunk at the current offset until read returns 0 or less at end of file.
			// Each chunk is flushed to the local file as soon as it is written.
			while ((len = sftpClient.read(fileHandle, offset, buffer, 0, BUFFER_SIZE)) > 0) {
				fos.write(buffer, 0, len);
				fos.flush();
				offset += len;
			}
		} catch (FileNotFoundException fnfe) {
			throw new SystemException("No es posible crear el archivo local: " + localPath, fnfe);
		} catch (IOException ioe) {
			throw new SystemException("Excepcion de I/O ocurrida mientras leia el archivo en la ruta " + this.host + "/" + this.path + remotePath, ioe);
		} finally {
			// The local stream and the remote handle are closed separately, with failures only
			// logged.
			try {
				if (fos != null) fos.close();
			} catch (Throwable thr) {
				logger.warn("Excepcion cerrando recursos de escritura: " + localPath, thr);
			}
			try {
				sftpClient.closeFile(fileHandle);
			} catch (Throwable thr) {
				logger.warn("Excepcion cerrando recursos de escritura: " + localPath, thr);
			}
		}
		return localFile;
	}

	@Override
	public String[] listDirContent(String remotePath) {
		// Collects entry names of any type except "." and "..", with "." listing the base path
		// itself; an empty result gives null.
		ArrayList<String> content = new ArrayList<String>();
		Vector<SFTPv3DirectoryEntry> directoryContent = null;
		try {
			if (remotePath.equals(".")) directoryContent = sftpClient.ls(this.path);
			else directoryContent = sftpClient.ls(this.path + remotePath);
		} catch (IOException ioe) {
			throw new SystemException("El directorio " + remotePath + " no existe en el SFTP");
		}
		for (SFTPv3DirectoryEntry entry : directoryContent) {
			if (!entry.filename.equals(".") && !entry.filename.equals("..")) content.add(entry.filename);
		}
		if (content.size() > 0) return content.toArray(new String[] {});
		else return null;
	}
	
    @Override
    public void createDirectory(String name) throws ApplicationException {
        // New directories take the base path's permission bits, or 0 when that stat fails.
        int permissions = sshFilePermissions(this.path);
        String[] directorys = name.split("/");
        StringBuilder directotyName = new StringBuilder(this.path);
        try{
			// Fails only when the full target already exists as a directory.
			if (isDirectory(this.path + name)) throw new SystemException("El Directorio " + name + " ya existe");
			// Creates each missing level in turn: with path "/base" and name "a/b" it checks and
			// creates "/base/a", then "/base/a/b". Levels that already exist are skipped.
			for (String directory : directorys) {
			    directotyName.append("/");
			    directotyName.append(directory);
			    if(!isDirectory(directotyName.toString())) sftpClient.mkdir(directotyName.toString(), permissions);
			}
        } catch (IOException ioe) {
			throw new SystemException("Excepcion I/O creando el directorio: " + name, ioe);
		} 
    }

    /** Return sshfile permissions
     * @param filename
     * @return Set of permission or 0
     */
    private int sshFilePermissions(String filename) {
        try {
            SFTPv3FileAttributes attributes = sftpClient.stat(filename);
            return (attributes == null) ? 0 : attributes.permissions;
        } catch (Exception e) {
            return 0;
        }
    }

    private boolean isDirectory(String filename) {
        try {
            // A missing path and a stat error both yield false, so callers cannot tell them apart.
            return sftpClient.stat(filename).isDirectory();
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isFile(String filename) {
        try {
            return sftpClient.stat(filename).isRegularFile();
        } catch (Exception e) {
            return false;
        }
    }
    
	/**
	 * Borra el archivo remoto especificado en el FTP
	 * 
	 * @param remoteFile
	 *            path del archivo remoto
	 * @throws ApplicationException
	 */
	@Override
	public void delete(String remoteFile) throws ApplicationException {
		SFTPv3FileHandle fileHandle = null;
		try {
			// Opening read-only checks that the file exists so that a missing file gives a "not
			// found" error before rm is tried. The handle is closed right away in the finally
			// block.
			fileHandle = sftpClient.openFileRO(this.path + remoteFile);
		} catch (IOException ioe) {
			throw new SystemException("Archivo no encontrado en el SFTP: " + remoteFile);
		} finally {
			try {
				sftpClient.closeFile(fileHandle);
			} catch (Throwable thr) {
				logger.warn("Excepcion cerrando recursos de escritura: " + remoteFile, thr);
			}
		}
		try {
			sftpClient.rm(this.path + remoteFile);
		} catch (IOException ioe) {
			throw new SystemException("Ocurrio una excepcion (I/O) borrando el archivo del FTP (" + remoteFile + ") ", ioe);
		}
	}

	@Override
	public boolean existDirectory(String remotePath) {
		// The name is appended directly to path with no separator added.
		return this.isDirectory(this.path + remotePath);
	}

	@Override
	public boolean existFile(String remotePath) {
		return this.isFile(this.path + remotePath);
	}

	@Override
	public String[] listDirContent() {
		return this.listDirContent(".");
	}
	
    /**
	 * Descarga los archivos indicados del directorio actual del FTP
	 */
	@Override
    public File[] downloadFilesInDir(Collection namesFilesDownload, String localDir) throws ApplicationException {
		ArrayList<File> localFiles = new ArrayList<File>();
		// The raw collection is cast to strings, so a non-String element fails with
		// ClassCastException when the loop reaches it.
		for (String nameFile : (Collection<String>) namesFilesDownload) {
			// The first missing name stops the loop, and files downloaded before it stay on local
			// disk.
			if (!existFile(nameFile)) throw new SystemException("El archivo " + nameFile + " no existe en el SFTP");
			// The local copy is saved under the upper-cased name: "data.txt" becomes localDir +
			// "/DATA.TXT".
			localFiles.add(this.downloadFile(nameFile, localDir + "/" + nameFile.toUpperCase()));
		}
		if (localFiles.size() > 0) return localFiles.toArray(new File[] {});
		else return null;
    }
}

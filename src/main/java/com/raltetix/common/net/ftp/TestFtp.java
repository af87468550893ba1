/*
 * Manual check that gets a named connection from FtpConnectionFactory and uploads one local file
 * to its base remote directory, first printing whether the file exists.
 */
package com.raltetix.common.net.ftp;

import java.io.File;

public class TestFtp {

	public TestFtp() {
	}

	public static void main(String[] args) {
		try {
			FtpConnection ftp = FtpConnectionFactory.getFtpConnection("distribucionFondos");
			File file = new File("/home/usuario/TimeTracking.rar");
			if (file.exists()) {
				System.out.println(file.getAbsolutePath());
			} else {
				System.out.println("No encontre el archivo");
			}
			ftp.transferFile(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

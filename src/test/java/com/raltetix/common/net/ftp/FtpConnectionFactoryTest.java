/*
 * Each test passes the six-argument factory one bad value, either the unknown protocol "SCP" or
 * the port "veintiuno", and passes only if SystemException escapes the call.
 */
package com.raltetix.common.net.ftp;

import com.raltetix.exception.SystemException;

import org.junit.Test;

/**
 * Valores explicitos que se rechazan antes de intentar la conexion.
 */
public class FtpConnectionFactoryTest {

	@Test(expected = SystemException.class)
	public void rechazaProtocoloDesconocido() throws Exception {
		FtpConnectionFactory.getFtpConnection("localhost", "2121", "usuario", "secreto", "/datos/", "SCP");
	}

	@Test(expected = SystemException.class)
	public void rechazaPuertoNoNumerico() throws Exception {
		FtpConnectionFactory.getFtpConnection("localhost", "veintiuno", "usuario", "secreto", "/datos/", "FTP");
	}
}

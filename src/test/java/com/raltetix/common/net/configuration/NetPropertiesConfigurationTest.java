/*
 * Reads one plain key and one "encrypted."-prefixed key through the shared configuration instance,
 * and expects the second to come back already decrypted as "secreto".
 */
package com.raltetix.common.net.configuration;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NetPropertiesConfigurationTest {

	@Test
	public void leeLlavesPlanasYEncriptadasDeNetProperties() {
		NetPropertiesConfiguration config = NetPropertiesConfiguration.getInstance();
		assertEquals("localhost", config.getValorPropiedad("ftp.connection.respaldo.host"));
		assertEquals("secreto", config.getValorPropiedad("encrypted.ftp.connection.respaldo.password"));
	}
}

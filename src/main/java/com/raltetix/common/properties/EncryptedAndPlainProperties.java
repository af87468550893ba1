package com.raltetix.common.properties;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;

/**
 * Propiedades de un archivo donde las llaves que inician con "encrypted." guardan un valor
 * encriptado con jasypt (StandardPBEStringEncryptor); getProperty lo regresa desencriptado con la
 * llave de la propiedad de sistema "llave.propiedades.encriptadas". Las demas llaves se regresan
 * tal cual.
 */
public class EncryptedAndPlainProperties extends Properties {

	private static final String PREFIJO_ENCRIPTADO = "encrypted.";
	private static final String LLAVE_SISTEMA = "llave.propiedades.encriptadas";

	/**
	 * Carga las propiedades del archivo indicado.
	 * 
	 * @param ruta
	 * @throws IOException
	 */
	public void load(String ruta) throws IOException {
		try (InputStream in = new FileInputStream(ruta)) {
			load(in);
		}
	}

	@Override
	public String getProperty(String llave) {
		String valor = super.getProperty(llave);
		if (valor == null || !llave.startsWith(PREFIJO_ENCRIPTADO)) {
			return valor;
		}
		StandardPBEStringEncryptor encriptador = new StandardPBEStringEncryptor();
		encriptador.setPassword(System.getProperty(LLAVE_SISTEMA));
		return encriptador.decrypt(valor);
	}
}

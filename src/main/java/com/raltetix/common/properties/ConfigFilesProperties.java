package com.raltetix.common.properties;

import com.raltetix.exception.SystemException;

import java.io.InputStream;
import java.util.Properties;

/**
 * Propiedades del archivo configFiles.properties del classpath, que indica la ruta de los demas
 * archivos de configuración.
 */
public class ConfigFilesProperties {

	private final static Properties properties = new Properties();
	private final static ConfigFilesProperties INSTANCIA = new ConfigFilesProperties();

	private ConfigFilesProperties() {
		try (InputStream in = ConfigFilesProperties.class.getResourceAsStream("/configFiles.properties")) {
			properties.load(in);
		} catch (Exception e) {
			throw new SystemException("Error al intentar cargar el archivo de configuración: configFiles.properties", e);
		}
	}

	public static ConfigFilesProperties getInstance() {
		return INSTANCIA;
	}

	/**
	 * Regresa el valor de la propiedad.
	 * 
	 * @param llave
	 * @return
	 */
	public String getValorPropiedad(String llave) {
		return properties.getProperty(llave);
	}
}

package com.raltetix.common.net.configuration;

import com.raltetix.common.properties.ConfigFilesProperties;
import com.raltetix.common.properties.EncryptedAndPlainProperties;
import com.raltetix.exception.SystemException;

/**
 * Manejador de propiedades de la configuración de los archivos .properties dentro del paquete com.raltetix.common.net
 * 
 * @see com.raltetix.common.properties.EncryptedAndPlainProperties
 * 
 */
public class NetPropertiesConfiguration {

	/**
	 * properties is declared before INSTANCIA so it already exists when the constructor runs
	 * during class initialization; swapping these two lines would leave it null inside the
	 * constructor.
	 */
	private final static EncryptedAndPlainProperties properties = new EncryptedAndPlainProperties();
	private final static NetPropertiesConfiguration INSTANCIA = new NetPropertiesConfiguration();

	/**
	 * Carga las propiedades desde el archivo de configuración indicado en "archivo.config.commons.net"
	 * 
	 */
	private NetPropertiesConfiguration() {
		// The path of the file comes from the shared ConfigFilesProperties. Any load failure is
		// rethrown as SystemException, which aborts class initialization, so the first getInstance
		// call fails.
		ConfigFilesProperties props = ConfigFilesProperties.getInstance();
		String ruta = props.getValorPropiedad("archivo.config.commons.net");
		try {

			properties.load(ruta);

		} catch (Exception fne) {
			throw new SystemException(new StringBuilder("Error al intentar archivo de ").append("configuración: ")
					.append(ruta).append(", com.raltetix.common.net.configuration.NetPropertiesConfiguration.NetPropertiesConfiguration()").toString(), fne);
		}
	}

	public static NetPropertiesConfiguration getInstance() {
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

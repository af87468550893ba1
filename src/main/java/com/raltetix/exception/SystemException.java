package com.raltetix.exception;

/**
 * Excepcion de sistema (unchecked) con la que se reportan los errores de configuracion y de conexion.
 */
public class SystemException extends RuntimeException {

	public SystemException(String mensaje) {
		super(mensaje);
	}

	public SystemException(String mensaje, Throwable causa) {
		super(mensaje, causa);
	}
}

package com.raltetix.exception;

/**
 * Excepcion de aplicacion (checked) declarada en los throws de las conexiones FTP.
 */
public class ApplicationException extends Exception {

}

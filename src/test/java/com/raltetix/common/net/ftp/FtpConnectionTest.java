/*
 * Runs every test twice under JUnit's Parameterized runner, once for each row of conexiones(),
 * which gives a connection name, a protocol and a port. The servers are started once for the class
 * over a temporary folder, and its datos subfolder is the remote directory the tests expect the
 * connections to use. Remote files are created by writing into datos directly, and uploads are
 * checked by reading from it. Each test opens a fresh connection by name before it runs and closes
 * it afterwards, and a separate temporary folder for each test receives downloads.
 */
package com.raltetix.common.net.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.raltetix.exception.SystemException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import standin.StandInServers;

/**
 * Cada trabajo de la conexion, abierta por su nombre en net.properties, contra los servidores
 * stand-in de stubs/, por FTP (distribucionFondos) y por SFTP (respaldo).
 */
@RunWith(Parameterized.class)
public class FtpConnectionTest {

	/**
	 * This folder is shared by both parameter rows and every test, so remote files outlive the
	 * test that made them. Every remote name is therefore prefixed with nombre.
	 */
	@ClassRule
	public static TemporaryFolder servidor = new TemporaryFolder();
	private static File datos;

	/**
	 * A new local folder for each test, used as the source of uploads and the target of downloads.
	 */
	@Rule
	public TemporaryFolder local = new TemporaryFolder();

	private final String nombre;
	private final String protocolo;
	private final String puerto;
	/**
	 * Opened in conecta and closed in cierra. Because cierraConexion closes it early, cierra
	 * closes it a second time, and that second close must not throw for the test to pass.
	 */
	private FtpConnection conexion;

	/**
	 * The name "{0}" labels each run with the connection name, for example subeArchivos[respaldo].
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> conexiones() {
		// Protocol and port must match the servers, which use FTP on 2121 and SFTP on 2222. Only
		// the explicit-value tests use them, because the named connection receives nothing but
		// nombre.
		return Arrays.asList(new Object[][] { { "distribucionFondos", "FTP", "2121" }, { "respaldo", "SFTP", "2222" } });
	}

	public FtpConnectionTest(String nombre, String protocolo, String puerto) {
		this.nombre = nombre;
		this.protocolo = protocolo;
		this.puerto = puerto;
	}

	@BeforeClass
	public static void iniciaServidores() throws Exception {
		// Created before the servers start, so the served root already holds datos, the "/datos/"
		// directory passed to explicit connections.
		datos = servidor.newFolder("datos");
		// The root of servidor is served, not datos, which is why explicit connections name
		// "/datos/" as their directory.
		StandInServers.start(servidor.getRoot());
	}

	@Before
	public void conecta() throws Exception {
		conexion = FtpConnectionFactory.getFtpConnection(nombre);
	}

	@After
	public void cierra() throws Exception {
		conexion.closeFtpResources();
	}

	@Test
	public void subeArchivos() throws Exception {
		// The remote subdirectory is created on disk first, because the three-argument upload
		// targets it by name.
		new File(datos, nombre + "Entrada").mkdir();
		conexion.transferFile(archivoLocal(nombre + "1.txt", "uno"));
		conexion.transferFile(archivoLocal(nombre + "2.txt", "dos").getPath());
		conexion.transferFile(nombre + "Entrada", archivoLocal(nombre + "3.txt", "tres"));
		assertEquals("uno", leer(new File(datos, nombre + "1.txt")));
		assertEquals("dos", leer(new File(datos, nombre + "2.txt")));
		assertEquals("tres", leer(new File(datos, nombre + "Entrada/" + nombre + "3.txt")));
		// The remote file (21 bytes) is longer than the new content (5 bytes), so reading back
		// exactly "corto" shows the upload replaces the file instead of overwriting only its first
		// bytes or appending.
		archivoRemoto(nombre + "Corto.txt", "contenido largo largo");
		conexion.transferFile(archivoLocal(nombre + "Corto.txt", "corto"));
		assertEquals("corto", leer(new File(datos, nombre + "Corto.txt")));
	}

	@Test
	public void listaDirectorios() throws Exception {
		archivoRemoto(nombre + "Lista/a.txt", "a");
		// Without an argument the listing covers the connection's own directory. With a name,
		// assertArrayEquals requires exactly a.txt, so no "." or ".." entries may appear.
		assertTrue(Arrays.asList(conexion.listDirContent()).contains(nombre + "Lista"));
		assertArrayEquals(new String[] { "a.txt" }, conexion.listDirContent(nombre + "Lista"));
	}

	@Test
	public void creaDirectorio() throws Exception {
		conexion.createDirectory(nombre + "Nuevo");
		assertTrue(new File(datos, nombre + "Nuevo").isDirectory());
		// Creating a directory that already exists must fail with SystemException instead of being
		// ignored.
		assertThrows(SystemException.class, () -> conexion.createDirectory(nombre + "Nuevo"));
	}

	@Test
	public void verificaExistencia() throws Exception {
		archivoRemoto(nombre + "Existe/a.txt", "a");
		assertTrue(conexion.existDirectory(nombre + "Existe"));
		assertFalse(conexion.existDirectory(nombre + "Falta"));
		assertTrue(conexion.existFile(nombre + "Existe/a.txt"));
		assertFalse(conexion.existFile(nombre + "Existe/b.txt"));
		// existFile must say false for a directory, so it tells files from directories, and
		// missing names give false instead of an exception.
		assertFalse(conexion.existFile(nombre + "Existe"));
	}

	@Test
	public void descargaDirectorios() throws Exception {
		archivoRemoto(nombre + "Base.txt", "base");
		archivoRemoto(nombre + "Bajar/b.txt", "bajar");
		// The one-argument form copies the files of the connection's directory. The two-argument
		// form copies only the files of the named subdirectory.
		conexion.downloadFilesInDir(local.getRoot().getPath());
		assertEquals("base", leer(new File(local.getRoot(), nombre + "Base.txt")));
		conexion.downloadFilesInDir(nombre + "Bajar", local.newFolder("copia").getPath());
		assertEquals("bajar", leer(new File(local.getRoot(), "copia/b.txt")));
	}

	@Test
	public void descargaArchivosPorNombre() throws Exception {
		archivoRemoto(nombre + "Nombrado.txt", "nombrado");
		conexion.downloadFilesInDir(Arrays.asList(nombre + "Nombrado.txt"), local.getRoot().getPath());
		// Downloads by name store the local copy under the upper-cased name, so
		// distribucionFondosNombrado.txt arrives as DISTRIBUCIONFONDOSNOMBRADO.TXT. A name that is
		// missing must throw instead of being skipped.
		assertEquals("nombrado", leer(new File(local.getRoot(), (nombre + "Nombrado.txt").toUpperCase())));
		assertThrows(SystemException.class, () -> conexion.downloadFilesInDir(Arrays.asList(nombre + "Falta.txt"), local.getRoot().getPath()));
	}

	@Test
	public void descargaArchivo() throws Exception {
		archivoRemoto(nombre + "Unico.txt", "unico");
		File copia = new File(local.getRoot(), "copia.txt");
		// The second argument is the full local file path, not a directory, so the copy can take a
		// different name.
		conexion.downloadFile(nombre + "Unico.txt", copia.getPath());
		assertEquals("unico", leer(copia));
		assertThrows(SystemException.class, () -> conexion.downloadFile(nombre + "Falta.txt", copia.getPath()));
	}

	@Test
	public void borraArchivo() throws Exception {
		File archivo = archivoRemoto(nombre + "Borrar.txt", "borrar");
		conexion.delete(nombre + "Borrar.txt");
		assertFalse(archivo.exists());
		// Deleting the same file again must throw, and the next lines require deleting a non-empty
		// directory to throw too.
		assertThrows(SystemException.class, () -> conexion.delete(nombre + "Borrar.txt"));
		archivoRemoto(nombre + "NoBorrar/a.txt", "a");
		assertThrows(SystemException.class, () -> conexion.delete(nombre + "NoBorrar"));
	}

	@Test
	public void cierraConexion() throws Exception {
		// Con un archivo en /datos/ el listado solo falla si la conexion quedo cerrada.
		archivoRemoto(nombre + "Cierre.txt", "cierre");
		conexion.closeFtpResources();
		assertThrows(SystemException.class, () -> conexion.listDirContent());
	}

	@Test
	public void conectaConValoresExplicitos() throws Exception {
		archivoRemoto(nombre + "Explicito.txt", "explicito");
		// Lower-casing checks that the factory accepts "ftp" and "sftp" as well.
		FtpConnection explicita = FtpConnectionFactory.getFtpConnection("localhost", puerto, "usuario", "secreto", "/datos/", protocolo.toLowerCase());
		assertTrue(explicita.existFile(nombre + "Explicito.txt"));
		explicita.closeFtpResources();
	}

	@Test(expected = SystemException.class)
	public void rechazaPasswordEquivocado() throws Exception {
		// Only usuario/secreto is accepted, so the failure must surface as SystemException while
		// the connection is being opened.
		FtpConnectionFactory.getFtpConnection("localhost", puerto, "usuario", "equivocado", "/datos/", protocolo);
	}

	@Test(expected = SystemException.class)
	public void rechazaSubirArchivoInexistente() throws Exception {
		// The local file is never created, and the upload has to report that as SystemException.
		conexion.transferFile(new File(local.getRoot(), "noExiste.txt"));
	}

	/**
	 * Writes straight into the served folder without going through the connection, so what the
	 * connection reads is checked against known content.
	 */
	private File archivoRemoto(String ruta, String contenido) throws IOException {
		return escribe(new File(datos, ruta), contenido);
	}

	private File archivoLocal(String nombreArchivo, String contenido) throws IOException {
		return escribe(new File(local.getRoot(), nombreArchivo), contenido);
	}

	private static File escribe(File archivo, String contenido) throws IOException {
		// mkdirs builds nested parents for paths such as nombre + "Lista/a.txt". Its result is
		// ignored because the folder may already exist.
		archivo.getParentFile().mkdirs();
		// getBytes here and new String in leer both use the platform charset, so these ASCII
		// contents compare equal after the round trip.
		Files.write(archivo.toPath(), contenido.getBytes());
		return archivo;
	}

	private static String leer(File archivo) throws IOException {
		return new String(Files.readAllBytes(archivo.toPath()));
	}
}

/*
 * Starts in-process an FTP server and an SFTP server on localhost, both rooted at the folder given
 * to start and accepting only one fixed user; the SSH side offers only RSA signatures and the
 * dhg14 and dhgex key exchanges. main takes the folder from its first argument and then joins its
 * own thread, so it never returns.
 */
package standin;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.message.MessageResource;
import org.apache.ftpserver.message.MessageResourceFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Stand-in de los servidores FTP y SFTP de net.properties, para el ejemplo del README y las
 * pruebas: sirve una carpeta como home del usuario "usuario" (password "secreto") en localhost, por
 * FTP en el puerto 2121 (Apache FtpServer) y por SFTP en el 2222 (Apache MINA SSHD).
 */
public class StandInServers {

	public static void start(File carpeta) throws Exception {
		FtpServerFactory ftpFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("localhost");
		listener.setPort(2121);
		ftpFactory.addListener("default", listener.createListener());
		BaseUser usuario = new BaseUser();
		usuario.setName("usuario");
		usuario.setPassword("secreto");
		usuario.setHomeDirectory(carpeta.getAbsolutePath());
		usuario.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		ftpFactory.getUserManager().save(usuario);
		// Saludo de varias lineas, como el de muchos servidores reales.
		final MessageResource mensajes = new MessageResourceFactory().createMessageResource();
		ftpFactory.setMessageResource(new MessageResource() {
			public String getMessage(int codigo, String subId, String idioma) {
				return (codigo == 220 ? "Bienvenido\n" : "") + mensajes.getMessage(codigo, subId, idioma);
			}

			public Map<String, String> getMessages(String idioma) {
				return mensajes.getMessages(idioma);
			}

			public List<String> getAvailableLanguages() {
				return mensajes.getAvailableLanguages();
			}
		});
		ftpFactory.createServer().start();

		// trilead-ssh2 solo conoce algoritmos antiguos: el servidor ofrece esos.
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("localhost");
		sshd.setPort(2222);
		SimpleGeneratorHostKeyProvider llaves = new SimpleGeneratorHostKeyProvider();
		llaves.setAlgorithm("RSA");
		sshd.setKeyPairProvider(llaves);
		sshd.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(true, Arrays.asList(BuiltinDHFactories.dhg14, BuiltinDHFactories.dhgex), ServerBuilder.DH2KEX));
		sshd.setSignatureFactories(Collections.singletonList(BuiltinSignatures.rsa));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(carpeta.getAbsoluteFile().toPath()));
		sshd.setPasswordAuthenticator((user, password, session) -> "usuario".equals(user) && "secreto".equals(password));
		sshd.start();
	}

	public static void main(String[] args) throws Exception {
		start(new File(args[0]));
		Thread.currentThread().join();
	}
}

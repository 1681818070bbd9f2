// Stand-in for MiDrive's token server, which can't be had here. An HTTPS server on loopback that answers
// GET /tokenApp/token/<secret>/<device id> with a new token for that device, 403 for a wrong secret and
// 404 for any other request. Its certificate for localhost is in localhost.p12 beside this file; clients
// trust it through truststore.p12 (password changeit).
// Start from the project folder: java stubs/TokenServerStub.java [port] [secret]
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TokenServerStub
{
	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
		String secret = args.length > 1 ? args[1] : "API_SECRET";
		char[] password = "changeit".toCharArray();

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/localhost.p12"))
		{
			keyStore.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLSv1.2");
		context.init(keyManagers.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", exchange ->
		{
			// "", "tokenApp", "token", secret, device id
			String[] parts = exchange.getRequestURI().getPath().split("/", -1);
			int status = 404;
			String body = "Not found";
			if (exchange.getRequestMethod().equals("GET") && parts.length == 5 && parts[1].equals("tokenApp")
					&& parts[2].equals("token") && !parts[4].isEmpty())
			{
				status = parts[3].equals(secret) ? 200 : 403;
				body = status == 200 ? parts[4] + "-" + UUID.randomUUID() : "Forbidden";
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(bytes);
			}
		});
		server.start();
		System.out.println("https://localhost:" + server.getAddress().getPort() + "/tokenApp/token/" + secret + "/");
	}
}

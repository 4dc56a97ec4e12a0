// Stand-in for the game's notification server, written for this project: it listens on this
// machine and answers the POST that utils/NotificationService sends with the content of a JSON
// file, read again for each request, so what the game shows comes from the file.
package notificationserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class NotificationServer {

	/** The path of the address that the game names. */
	public static final String PATH = "/service/notification/index.php";

	/** Starts the server on 127.0.0.1 and the given port (0: a free one); it answers with pFile. */
	public static HttpServer start(int pPort, final File pFile) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), pPort), 0);
		server.createContext(PATH, exchange -> {
			try (InputStream in = exchange.getRequestBody()) {
				String form = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				System.out.println(exchange.getRequestMethod() + " " + URLDecoder.decode(form, StandardCharsets.UTF_8));
			}
			byte[] body = Files.readAllBytes(pFile.toPath());
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length > 0 ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	/** Arguments: port (0: a free one) and the JSON file. Prints the address to start the game with. */
	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: NotificationServer PORT FILE.json");
			System.exit(2);
		}
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + PATH);
	}
}

/*
 * Stand-in for the app's servers: the registration server (the string reg_server) and the web
 * services that translatehttp imports from. Not the real server.
 *   java stubs/RegServer.java [port] [folder]      (8090 and the current folder by default)
 * POST .../uploadpage.php and .../uploadapptemplate.php (multipart, as MATemplates sends them) store
 * the uploaded file under a new id as pagetemplates/<id>.page or apptemplates/<id>.app beside them
 * and answer {"pageid":"<id>"} or {"appid":"<id>"}.
 * Any other GET or POST answers the file at that path in the folder, 404 when there is none.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.regex.Pattern;

public class RegServer {

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8090, Paths.get(args.length > 1 ? args[1] : "."));
	}

	public static HttpServer start(int port, Path folder) throws IOException {
		Path root = folder.toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				answer(exchange, root);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	static void answer(HttpExchange exchange, Path root) throws IOException {
		Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
		byte[] body = exchange.getRequestBody().readAllBytes();
		String name = String.valueOf(file.getFileName());
		boolean page = name.equals("uploadpage.php");
		if (!file.startsWith(root)) {
			send(exchange, 404, new byte[0]);
		} else if (exchange.getRequestMethod().equals("POST") && (page || name.equals("uploadapptemplate.php"))) {
			String id = UUID.randomUUID().toString();
			Path stored = file.resolveSibling(page ? "pagetemplates/" + id + ".page" : "apptemplates/" + id + ".app");
			Files.createDirectories(stored.getParent());
			Files.write(stored, part(body, exchange.getRequestHeaders().getFirst("Content-Type"), page ? "page-file" : "app-file"));
			send(exchange, 200, ("{\"" + (page ? "pageid" : "appid") + "\":\"" + id + "\"}").getBytes(StandardCharsets.UTF_8));
		} else if (Files.isRegularFile(file)) {
			send(exchange, 200, Files.readAllBytes(file));
		} else {
			send(exchange, 404, new byte[0]);
		}
	}

	// The content of the named part of a multipart/form-data body
	static byte[] part(byte[] body, String contentType, String name) throws IOException {
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0];
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
			int headersEnd = part.indexOf("\r\n\r\n");
			if (headersEnd > 0 && part.substring(0, headersEnd).contains(" name=\"" + name + "\"")) {
				return part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			}
		}
		throw new IOException("no part " + name);
	}

	static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
	}
}

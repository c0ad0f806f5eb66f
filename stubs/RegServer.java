/*
 * Stand-in for the app's servers: the registration server (the string reg_server) and the web
 * services that translatehttp imports from. Not the real server.
 *   java stubs/RegServer.java [port] [folder]      (8090 and the current folder by default)
 * Any GET or POST answers the file at that path in the folder, 404 when there is none.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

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
		exchange.getRequestBody().readAllBytes();
		if (file.startsWith(root) && Files.isRegularFile(file)) {
			send(exchange, 200, Files.readAllBytes(file));
		} else {
			send(exchange, 404, new byte[0]);
		}
	}

	static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
	}
}

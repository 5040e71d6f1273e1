/*
 * Stand-in for the plans web service that the app calls at http://webhost.example/, a server that
 * cannot be had here. JDK only. It listens on 127.0.0.1 port 80 (stubs/hosts points webhost.example
 * there) and serves what the app calls: registration and log in (users kept in memory), the public
 * plans and the plans of an email, read from a data file (one line a plan: id;name;image file;owner
 * email or nothing), and the plans' images, files beside the data file.
 *
 * Run: java stubs/WebServiceStub.java [data file, stubs/plans.txt by default]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebServiceStub implements HttpHandler {

	private final Path plans;

	/** email -> password of the registered users */
	private final Map<String, String> users = new HashMap<>();

	private WebServiceStub(Path plans) {
		this.plans = plans;
	}

	public static HttpServer start(Path plans) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/", new WebServiceStub(plans));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Paths.get(args.length > 0 ? args[0] : "stubs/plans.txt"));
		System.out.println("web service stand-in on http://127.0.0.1:80/");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		// the segments come URL-encoded: split the raw path, then decode each one
		String[] raw = exchange.getRequestURI().getRawPath().split("/", -1);
		List<String> path = new ArrayList<>();
		for (int i = 1; i < raw.length; i++) {
			path.add(URLDecoder.decode(raw[i], StandardCharsets.UTF_8));
		}
		String route = String.join("/", path.subList(0, Math.min(2, path.size()))) + "/" + path.size();
		switch (route) {
			case "web-service/inscription/5":
				if (users.putIfAbsent(path.get(2), path.get(3)) != null) {
					answer(exchange, 409, "email deja inscrit");
				} else {
					answer(exchange, 200, "{\"email\":" + quote(path.get(2)) + "}");
				}
				break;
			case "web-service/get-user/4":
				if (path.get(3).equals(users.get(path.get(2)))) {
					answer(exchange, 200, "{\"email\":" + quote(path.get(2)) + "}");
				} else {
					answer(exchange, 404, "email ou mot de passe inconnu");
				}
				break;
			case "web-service/public-plans/2":
				plans(exchange, "");
				break;
			case "web-service/private-plans/3":
				plans(exchange, path.get(2));
				break;
			default:
				if (route.startsWith("img-plans/") && path.size() == 3) {
					image(exchange, path.get(1), path.get(2));
				} else {
					answer(exchange, 404, "inconnu");
				}
		}
	}

	/** id;name;image file;owner email, the owner empty for a public plan */
	private List<String[]> read() throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(plans, StandardCharsets.UTF_8)) {
			if (!line.isBlank()) {
				rows.add(line.split(";", -1));
			}
		}
		return rows;
	}

	private void plans(HttpExchange exchange, String owner) throws IOException {
		StringBuilder json = new StringBuilder();
		for (String[] plan : read()) {
			if (plan[3].equals(owner)) {
				json.append(json.length() == 0 ? "[" : ",").append("{\"id\":").append(Integer.parseInt(plan[0]))
						.append(",\"name\":").append(quote(plan[1])).append(",\"urlImage\":").append(quote(plan[2])).append('}');
			}
		}
		if (json.length() == 0) {
			answer(exchange, 404, "aucun plan");
		} else {
			answer(exchange, 200, json.append(']').toString());
		}
	}

	private void image(HttpExchange exchange, String id, String file) throws IOException {
		for (String[] plan : read()) {
			Path image = plans.resolveSibling(plan[2]);
			if (plan[0].equals(id) && plan[2].equals(file) && Files.isRegularFile(image)) {
				answer(exchange, 200, "image/png", Files.readAllBytes(image));
				return;
			}
		}
		answer(exchange, 404, "aucune image");
	}

	private static String quote(String text) {
		return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		boolean json = text.startsWith("{") || text.startsWith("[");
		answer(exchange, status, json ? "application/json" : "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}

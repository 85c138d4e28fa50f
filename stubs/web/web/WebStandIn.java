/*
 * Stand-in for the app's three web servers, which can't be had here: the newsletter signup (/x,
 * the URL hard-coded in ULNewsletterActivity), the redeem-code checker (/redeem) and the product
 * downloads (/products/<id>.uld, served from stubs/products). One JDK HttpServer on port 80 of the
 * loopback address; stubs/hosts maps the app's host names to it. The checker stands in for a
 * licence server, so it ALWAYS answers that the code is not valid.
 */
package web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WebStandIn {

	/** What the servers were sent since start: each signup's user_email, each check's query. */
	public static final List<String> signups = Collections.synchronizedList(new ArrayList<String>());
	public static final List<String> redeemQueries = Collections.synchronizedList(new ArrayList<String>());

	private static HttpServer server = null;

	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		signups.clear();
		redeemQueries.clear();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/x", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			for (String parameter : String.valueOf(query).split("&")) {
				if (parameter.startsWith("user_email="))
					signups.add(URLDecoder.decode(parameter.substring(11), StandardCharsets.UTF_8));
			}
			reply(exchange, 200, new byte[0]);
		});
		server.createContext("/redeem", exchange -> {
			redeemQueries.add(exchange.getRequestURI().getRawQuery());
			reply(exchange, 200, "{\"valid\": false}".getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/products/", exchange -> {
			String name = exchange.getRequestURI().getPath().substring(10);
			File file = new File("stubs/products", name);
			if (name.matches("\\w+\\.uld") && file.isFile())
				reply(exchange, 200, Files.readAllBytes(file.toPath()));
			else
				reply(exchange, 404, new byte[0]);
		});
		server.start();
	}

	public static synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
		try (OutputStream output = exchange.getResponseBody()) {
			output.write(body);
		}
	}
}

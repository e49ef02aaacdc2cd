/*
 * Runs a JDK HTTP server on a system-chosen loopback port for tests to point plugins at. Tests add
 * handlers per path with on() or answer(). answer() records each request in requests and turns an
 * Answer's string into the reply. url() builds addresses from the port actually bound, and close()
 * stops the server.
 */
package com.fennetor.pkcheshy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The game's servers (login, order, verify, purchase page, files) on 127.0.0.1, for tests. */
public class LocalServer implements AutoCloseable {
	/**
	 * Gets the raw, undecoded query, which is null when the URL has none, and the UTF-8 body. A
	 * thrown exception becomes a 500 reply carrying its toString().
	 */
	public interface Answer {
		String answer(String query, String body) throws Exception;
	}

	/** Each request as "path?query body", decoded. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer server;

	public LocalServer() throws IOException {
		// Port 0 lets the system pick a free port, which url() reads back. A backlog of 0 takes
		// the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
	}

	/**
	 * Contexts may be added after start(). HttpServer picks the longest matching path prefix, so a
	 * handler for "/google" would also catch "/google/sign".
	 */
	public LocalServer on(String path, HttpHandler handler) {
		server.createContext(path, handler);
		return this;
	}

	public LocalServer answer(String path, final Answer answer) {
		return on(path, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String query = exchange.getRequestURI().getRawQuery();
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				// The record is the path, then "?query" if there is one, then a space and the
				// body. trim() drops that space when the body is empty, so a bodyless call is
				// stored as "/google/sign?code=&deviceType=android".
				String request = exchange.getRequestURI().getPath() + (query == null ? "" : "?" + query) + " " + body;
				requests.add(URLDecoder.decode(request.trim(), "UTF-8"));
				byte[] reply;
				try {
					reply = answer.answer(query, body).getBytes(StandardCharsets.UTF_8);
					// The length is counted in bytes, not chars, so non-ASCII replies are framed
					// correctly.
					exchange.sendResponseHeaders(200, reply.length);
				} catch (Exception e) {
					reply = e.toString().getBytes(StandardCharsets.UTF_8);
					exchange.sendResponseHeaders(500, reply.length);
				}
				OutputStream out = exchange.getResponseBody();
				out.write(reply);
				// Closing the body stream ends the exchange. Without it the client keeps waiting
				// for more bytes.
				out.close();
			}
		});
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close() {
		// A delay of 0 stops at once, without waiting for exchanges still in progress.
		server.stop(0);
	}
}

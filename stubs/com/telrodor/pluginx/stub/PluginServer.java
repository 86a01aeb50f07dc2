/*
 * Stand-in for the PluginX library's HTTP server, which can't be had here. It serves the hosts
 * "m" and "ol" alike on 127.0.0.1, prints one line a request, keeps what it receives in memory
 * and answers from stubs/pluginserver.properties. Start: java stubs/com/telrodor/pluginx/stub/PluginServer.java PORT
 */
package com.telrodor.pluginx.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PluginServer {
	/**
	 * Every request's fields, with its "host" and "action".
	 */
	public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
	/**
	 * The charge reports by orderId.
	 */
	public final Map<String, Map<String, String>> charges = new ConcurrentHashMap<>();
	private final Map<String, Integer> cdKeys = new ConcurrentHashMap<>();
	private final Properties data = new Properties();
	private final HttpServer server;

	public PluginServer(int port) throws IOException {
		try (Reader reader = new FileReader("stubs/pluginserver.properties", StandardCharsets.UTF_8)) {
			data.load(reader);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * The stand-in holds no cd-key of its own: only a test's call gives it one, redeemed once.
	 */
	public void giveCdKey(String cdKey, int type) {
		cdKeys.put(cdKey, type);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		Map<String, String> fields = new TreeMap<>();
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : form.split("&")) {
			String[] keyValue = pair.split("=", 2);
			if (keyValue.length == 2) {
				fields.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
						URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
			}
		}
		String host = path.length > 1 ? path[1] : "";
		String action = path.length > 2 ? path[2] : "";
		System.out.println("PluginServer: host " + host + ", action " + action + ", " + fields);
		String answer = answer(action, fields);
		fields.put("host", host);
		fields.put("action", action);
		requests.add(fields);

		byte[] body = (answer != null ? answer : "unknown action").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(answer != null ? 200 : 404, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String answer(String action, Map<String, String> fields) {
		switch (action) {
			case "login":
				return "need_double_confirm=" + data.getProperty("login.need_double_confirm") + "\n"
						+ "available_sdk=" + data.getProperty("login.available_sdk") + "\n";
			case "marketingPage":
				if (fields.containsKey("itemId")) {
					return data.getProperty("marketingPage." + fields.get("itemId"), "0");
				}
				StringBuilder pages = new StringBuilder();
				for (String name : data.stringPropertyNames()) {
					if (name.startsWith("marketingPage.")) {
						pages.append(name.substring("marketingPage.".length())).append('=')
								.append(data.getProperty(name)).append('\n');
					}
				}
				return pages.toString();
			case "charge":
				if (!fields.containsKey("orderId")) {
					return "0";
				}
				charges.put(fields.get("orderId"), fields);
				return "1";
			case "cdKey":
				Integer type = fields.containsKey("cdKey") ? cdKeys.remove(fields.get("cdKey")) : null;
				return String.valueOf(type != null ? type : -1);
			default:
				return null;
		}
	}

	public static void main(String[] args) throws IOException {
		new PluginServer(Integer.parseInt(args[0]));
		System.out.println("PluginServer: listening on http://127.0.0.1:" + args[0]);
	}
}

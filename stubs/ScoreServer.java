/*
 * Stand-in for the Coloris3 score server, which can't be had here: it answers ProfileActivity's
 * POSTs to /coloris3/SS (a Java-serialized HashMap with "action") and keeps the players in memory.
 * Run it as: java stubs/ScoreServer.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ScoreServer {
	private final Map<String, HashMap<String, Object>> players = new ConcurrentHashMap<String, HashMap<String, Object>>();
	private final HttpServer server;

	public ScoreServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/coloris3/SS", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	@SuppressWarnings("unchecked")
	private void handle(HttpExchange exchange) throws IOException {
		HashMap<String, Object> request;
		try (ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody())) {
			request = (HashMap<String, Object>) in.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
		HashMap<String, Object> player = players.computeIfAbsent((String) request.get("uid"), uid -> new HashMap<String, Object>(Map.of("score", 0)));
		byte[] answer = new byte[0];
		synchronized (player) {
			if ("synchronizeProgress".equals(request.get("action"))) {
				player.put("score", Math.max((Integer) player.get("score"), (Integer) request.get("score")));
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
					out.writeObject(new HashMap<String, Object>(player));
				}
				answer = bytes.toByteArray();
			} else if ("profile".equals(request.get("action"))) {
				player.put("nick", request.get("nick"));
				player.put("comment", request.get("comment"));
				player.put("website", request.get("website"));
			}
		}
		exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		new ScoreServer(Integer.parseInt(args[0]));
		System.out.println("Score server on http://127.0.0.1:" + args[0] + "/coloris3/SS");
	}
}

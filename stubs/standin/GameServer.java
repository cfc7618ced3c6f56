/*
 * STAND-IN: the game server's API, for running the app where the real server cannot be had. A plain
 * HTTP server on 127.0.0.1:80 (the JDK's com.sun.net.httpserver); the app reaches it as
 * http://game.example/ through the hosts file in stubs/hosts. It answers the form POSTs the app
 * sends: it issues developer payloads for a device and item, verifies and delivers purchases whose
 * payload it issued, and keeps push tokens. What it issued, delivered and kept survives stop/start.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class GameServer {

	/** Payloads issued: payload to "deviceId|itemId". */
	private final Map<String, String> mIssued = new HashMap<String, String>();
	private final Set<String> mDelivered = new HashSet<String>();
	private final List<String> mDeliveries = new ArrayList<String>();
	/** Push tokens: device id to token. */
	private final Map<String, String> mTokens = new HashMap<String, String>();
	private int mTokenRequests;
	private HttpServer mServer;

	public synchronized void start() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				String answer = answer(path, form);
				byte[] body = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", answer == null ? "text/plain" : "application/json");
				exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
		});
		mServer.start();
	}

	/** Stops outside the lock: HttpServer.stop waits for a request in hand, which needs the lock. */
	public void stop() {
		HttpServer server;
		synchronized (this) {
			server = mServer;
			mServer = null;
		}
		if (server != null) {
			server.stop(0);
		}
	}

	/** Items delivered, as "deviceId|itemId", in order. */
	public synchronized List<String> deliveries() {
		return new ArrayList<String>(mDeliveries);
	}

	public synchronized String token(String deviceId) {
		return mTokens.get(deviceId);
	}

	public synchronized int tokenRequests() {
		return mTokenRequests;
	}

	synchronized String answer(String path, Map<String, String> form) {
		String device = form.get("deviceId");
		if (path.endsWith("/inappbilling/sample_iab/requestPurchase")) {
			if (device == null || form.get("itemId") == null) {
				return "{\"error\":1,\"payload\":\"\"}";
			}
			String payload = UUID.randomUUID().toString().replace("-", "");
			mIssued.put(payload, device + "|" + form.get("itemId"));
			return "{\"error\":0,\"payload\":\"" + payload + "\"}";
		} else if (path.endsWith("/inappbilling/sample_iab/verifyPurchase")) {
			String payload;
			try {
				String data = new String(Base64.getMimeDecoder().decode(form.get("purchaseData")), StandardCharsets.UTF_8);
				JsonObject purchase = JsonParser.parseString(data).getAsJsonObject();
				payload = purchase.get("developerPayload").getAsString();
			} catch (RuntimeException e) {
				return "{\"error\":1}";
			}
			String key = device + "|" + form.get("itemId");
			if (!key.equals(mIssued.get(payload))) {
				return "{\"error\":1}";
			}
			if (!mDelivered.add(payload)) {
				return "{\"error\":9}";
			}
			mDeliveries.add(key);
			return "{\"error\":0}";
		} else if (path.endsWith("/push/api/registerToken.json")) {
			mTokenRequests++;
			String token = form.get("token");
			if (device == null || token == null || token.isEmpty()) {
				return "{\"error\":1}";
			}
			mTokens.put(device, token);
			return "{\"error\":0}";
		}
		return null;
	}

	static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}
}

/*
 * Stand-in for the app's web server, which can't be had here: serves POST /syncgps.php (cloud
 * sync) and POST /register.php (device registration and user profile) over HTTPS, checks the
 * `json` form field that the app sends, keeps what it received and answers
 * {"success": ..., "message": ...}. The app reaches it through stubs/hosts and the certificate
 * that the build makes (see README).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebServerStub {
	/** Location points received, by device ("imei/mac"), each by its id on the device. */
	public static final Map<String, Map<Integer, JSONObject>> points = new HashMap<String, Map<Integer, JSONObject>>();
	/** Guards received, by device, each by number. */
	public static final Map<String, Map<String, String>> guards = new HashMap<String, Map<String, String>>();
	/** User records, by email, or by device when no email is known. */
	public static final Map<String, JSONObject> users = new HashMap<String, JSONObject>();

	private static HttpsServer server;

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 443);
		System.out.println("Web server stand-in on https://127.0.0.1:" + server.getAddress().getPort());
	}

	/** Starts the server on 127.0.0.1 once; its key is javax.net.ssl.keyStore's. */
	public static synchronized void start(int port) throws Exception {
		if (server != null)
			return;
		char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "changeit").toCharArray();
		KeyStore keys = KeyStore.getInstance("JKS");
		InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"));
		keys.load(in, password);
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/syncgps.php", new Handler() {
			JSONObject answer(JSONObject json) throws JSONException {
				return sync(json);
			}
		});
		server.createContext("/register.php", new Handler() {
			JSONObject answer(JSONObject json) throws JSONException {
				return register(json);
			}
		});
		server.start();
	}

	private static abstract class Handler implements HttpHandler {
		abstract JSONObject answer(JSONObject json) throws JSONException;

		public void handle(HttpExchange exchange) {
			JSONObject reply;
			try {
				String json = null;
				for (String field : read(exchange.getRequestBody()).split("&")) {
					if (field.startsWith("json="))
						json = URLDecoder.decode(field.substring(5), "UTF-8");
				}
				if (!exchange.getRequestMethod().equals("POST") || json == null)
					reply = result(false, "POST a json field.");
				else
					reply = answer(new JSONObject(json));
			} catch (Exception e) {
				reply = result(false, "Unreadable request: " + e.getMessage());
			}
			System.out.println(exchange.getRequestURI() + ": " + reply);
			try {
				byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			bytes.write(buffer, 0, n);
		return bytes.toString("UTF-8");
	}

	private static JSONObject result(boolean success, String message) {
		try {
			return new JSONObject().put("success", success).put("message", message);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The first of the given fields that the object lacks, or null. */
	private static String missing(JSONObject json, String... fields) {
		for (String field : fields) {
			if (!json.has(field))
				return field;
		}
		return null;
	}

	static synchronized JSONObject sync(JSONObject json) throws JSONException {
		String lacks = missing(json, "gps", "guards", "imei", "mac");
		if (lacks != null)
			return result(false, "Missing field: " + lacks);
		JSONArray gps = json.getJSONArray("gps");
		JSONArray guardList = json.getJSONArray("guards");
		for (int i = 0; i < gps.length(); i++) {
			lacks = missing(gps.getJSONObject(i), "id", "lat", "long", "time", "gps", "panic");
			if (lacks != null)
				return result(false, "Missing field in point " + i + ": " + lacks);
		}
		for (int i = 0; i < guardList.length(); i++) {
			lacks = missing(guardList.getJSONObject(i), "name", "number");
			if (lacks != null)
				return result(false, "Missing field in guard " + i + ": " + lacks);
		}
		String device = json.getString("imei") + "/" + json.getString("mac");
		if (!points.containsKey(device)) {
			points.put(device, new HashMap<Integer, JSONObject>());
			guards.put(device, new HashMap<String, String>());
		}
		for (int i = 0; i < gps.length(); i++)
			points.get(device).put(gps.getJSONObject(i).getInt("id"), gps.getJSONObject(i));
		for (int i = 0; i < guardList.length(); i++)
			guards.get(device).put(guardList.getJSONObject(i).getString("number"),
					guardList.getJSONObject(i).getString("name"));
		return result(true, gps.length() + " point(s) and " + guardList.length() + " guard(s) saved.");
	}

	static synchronized JSONObject register(JSONObject json) throws JSONException {
		String lacks = missing(json, "email", "name", "mac", "phone", "code", "reg", "imei");
		if (lacks != null)
			return result(false, "Missing field: " + lacks);
		String email = json.getString("email");
		if (!json.getBoolean("reg") && !email.contains("@"))
			return result(false, "A profile needs a valid email.");
		String key = email.isEmpty() ? json.getString("imei") + "/" + json.getString("mac") : email;
		boolean known = users.containsKey(key);
		users.put(key, json);
		if (json.getBoolean("reg"))
			return result(true, known ? "Device registered again." : "Device registered.");
		return result(true, known ? "Profile updated." : "Profile saved.");
	}
}

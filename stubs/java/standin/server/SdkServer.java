/*
 * Stand-in for the community SDK's own server (which cannot be had): a small HTTP server on the JDK's
 * com.sun.net.httpserver at 127.0.0.1:18380 (the app's setting elmetia_server_url). It keeps what the app sends in
 * memory (Store), takes operator data from stubs/resources/server/seed.json, serves uploaded files at /files/...,
 * and answers API calls in the SDK's envelope: {"code":0,"data":{...}} or {"code":N,"msg":"..."}.
 *
 * URL form: /<version>/<path> (e.g. /2/game/general/baseinfo); parameters from the query, a form body or a
 * multipart body. Each area adds its paths in its own Endpoints class, listed in areas() with one line. The root
 * (path "") is the Qiniu SDK's upload host: it is answered in Qiniu's form, not the envelope.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Map;
import java.util.concurrent.Executors;

public class SdkServer {

	public static final int PORT = 18380;

	private static HttpServer server;
	private static Store store;
	private static Routes routes;

	/** The areas' endpoint classes: one line per area. */
	private static Endpoints[] areas() {
		return new Endpoints[] {
				new GameEndpoints(),
				new ChatEndpoints(),
				new ServicesEndpoints(),
				new FriendEndpoints(),
				new AccountEndpoints(),
				new TopicEndpoints(),
				new ProfileEndpoints(),
				new SearchEndpoints(),
				new HomeEndpoints(),
				new MessageEndpoints(),
				new InterstitialEndpoints(),
		};
	}

	/** Starts the server once; later calls do nothing. */
	public static synchronized void start() {
		if (server != null)
			return;
		try {
			store = new Store("http://127.0.0.1:" + PORT + "/");
			routes = new Routes();
			for (Endpoints area : areas())
				area.register(routes);
			HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
			s.createContext("/", new HttpHandler() {
				public void handle(HttpExchange exchange) {
					serve(exchange);
				}
			});
			s.setExecutor(Executors.newFixedThreadPool(4));
			s.start();
			server = s;
		} catch (Exception e) {
			throw new IllegalStateException("stand-in server could not start on port " + PORT, e);
		}
	}

	public static synchronized Store store() {
		if (store == null)
			start();
		return store;
	}

	private static void serve(HttpExchange exchange) {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/files/")) {
				Store.StoredFile file;
				synchronized (store) {
					file = store.file(path.substring("/files/".length()));
				}
				if (file == null)
					send(exchange, 404, "text/plain", "no such file".getBytes("UTF-8"));
				else
					send(exchange, 200, file.contentType, file.bytes);
				return;
			}
			JSONObject answer;
			int status = 200;
			String[] segments = path.replaceFirst("^/+", "").split("/", 2);
			int version = 0;
			String apiPath = path.replaceFirst("^/+", "");
			if (segments.length == 2 && segments[0].matches("\\d+")) {
				version = Integer.parseInt(segments[0]);
				apiPath = segments[1];
			}
			Routes.Route route = routes.get(apiPath);
			if (route == null) {
				status = 404;
				answer = failure(404, "no such path: " + path);
			} else {
				ApiRequest request = new ApiRequest(apiPath, version, exchange.getRequestMethod());
				readParams(exchange, request);
				answer = call(route, request);
				if (apiPath.length() == 0) {
					// the root is Qiniu's upload host: Qiniu's answer, the data or an HTTP error with {"error":...}
					status = answer.getInt("code") == 0 ? 200 : answer.getInt("code");
					answer = status == 200 ? answer.getJSONObject("data") : new JSONObject().put("error", answer.get("msg"));
				}
			}
			send(exchange, status, "application/json; charset=utf-8", answer.toString().getBytes("UTF-8"));
		} catch (Throwable e) {
			e.printStackTrace();
			try {
				send(exchange, 500, "application/json; charset=utf-8", failure(500, String.valueOf(e)).toString().getBytes("UTF-8"));
			} catch (Exception ignored) {
				exchange.close();
			}
		}
	}

	private static JSONObject call(Routes.Route route, ApiRequest request) throws Exception {
		synchronized (store) {
			// the SDK's own API (versioned paths) needs the app key; the analytics and tagging servers' paths do not
			if (request.version > 0 && request.param("app_key", null) == null)
				return failure(10101, "missing app_key");
			String token = request.param("user_token", null);
			request.user = store.userForToken(token);
			if (route.needsLogin && request.user == null)
				return store.isRevoked(token) ? failure(150104, "user token expired") : failure(150101, "user token invalid");
			try {
				Object data = route.handler.handle(request);
				JSONObject answer = new JSONObject();
				answer.put("code", 0);
				answer.put("data", data == null ? new JSONObject() : data);
				return answer;
			} catch (ApiError e) {
				return failure(e.code, e.getMessage());
			}
		}
	}

	static JSONObject failure(int code, String msg) {
		try {
			JSONObject answer = new JSONObject();
			answer.put("code", code);
			answer.put("msg", msg);
			return answer;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws Exception {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) > 0)
			out.write(b, 0, n);
		return out.toByteArray();
	}

	private static void readForm(String text, Map<String, String> params) throws Exception {
		if (text == null || text.length() == 0)
			return;
		for (String pair : text.split("&")) {
			if (pair.length() == 0)
				continue;
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			params.put(name, value);
		}
	}

	private static void readParams(HttpExchange exchange, ApiRequest request) throws Exception {
		readForm(exchange.getRequestURI().getRawQuery(), request.params);
		byte[] body = readAll(exchange.getRequestBody());
		if (body.length == 0)
			return;
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			int at = type.indexOf("boundary=");
			String boundary = type.substring(at + "boundary=".length()).replace("\"", "").trim();
			readMultipart(body, boundary, request);
		} else {
			readForm(new String(body, "UTF-8"), request.params);
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j])
					continue outer;
			}
			return i;
		}
		return -1;
	}

	private static String headerValue(String headers, String header, String attribute) {
		for (String line : headers.split("\r\n")) {
			if (!line.toLowerCase().startsWith(header.toLowerCase() + ":"))
				continue;
			if (attribute == null)
				return line.substring(header.length() + 1).trim();
			for (String part : line.split(";")) {
				part = part.trim();
				if (part.startsWith(attribute + "="))
					return part.substring(attribute.length() + 1).replace("\"", "");
			}
		}
		return null;
	}

	private static void readMultipart(byte[] body, String boundary, ApiRequest request) throws Exception {
		byte[] delimiter = ("--" + boundary).getBytes("UTF-8");
		byte[] headerEnd = "\r\n\r\n".getBytes("UTF-8");
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int partStart = pos + delimiter.length;
			if (partStart + 2 <= body.length && body[partStart] == '-' && body[partStart + 1] == '-')
				break;
			partStart += 2; // CRLF after the delimiter
			int next = indexOf(body, delimiter, partStart);
			if (next < 0)
				break;
			int headersEnd = indexOf(body, headerEnd, partStart);
			if (headersEnd < 0 || headersEnd > next)
				break;
			String headers = new String(body, partStart, headersEnd - partStart, "UTF-8");
			int dataStart = headersEnd + headerEnd.length;
			int dataEnd = next - 2; // CRLF before the next delimiter
			byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
			System.arraycopy(body, dataStart, data, 0, data.length);
			String name = headerValue(headers, "Content-Disposition", "name");
			String fileName = headerValue(headers, "Content-Disposition", "filename");
			if (name != null) {
				if (fileName != null)
					request.files.put(name, new Upload(name, fileName, headerValue(headers, "Content-Type", null), data));
				else
					request.params.put(name, new String(data, "UTF-8"));
			}
			pos = next;
		}
	}
}

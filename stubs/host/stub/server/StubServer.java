// Stand-in for the app's server (203.0.113.10) and the notice service (203.0.113.10:8080), not the
// real servers: a small HTTP server on 127.0.0.1 that answers from the files in stubs/server/data
// (property stub.server.data) and keeps uploads and registered devices for tests to read.
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
	private static final Pattern NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

	private final List<Map<String, String>> mUploads = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final Map<String, String> mDevices = new ConcurrentHashMap<String, String>();
	private HttpServer mServer;

	/** Starts on 127.0.0.1 at the given port, 0 for any free one. */
	public static StubServer start(int port) throws IOException {
		StubServer stub = new StubServer();
		stub.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		stub.mServer.createContext("/", stub::handle);
		stub.mServer.start();
		return stub;
	}

	public static void main(String[] args) throws IOException {
		StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		System.out.println("-Dviral.server.url=" + stub.url() + " -Dnotice.server.url=" + stub.url());
	}

	public int port() {
		return mServer.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** Each accepted upload: its fields (URL-decoded), "endpoint" (the path posted to) and "file" (where it was stored). */
	public List<Map<String, String>> uploads() {
		return mUploads;
	}

	/** sRegId by sUDID of the devices that registered. */
	public Map<String, String> devices() {
		return mDevices;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, String> params = params(ex, body);
			if (path.startsWith("/app/android/")) {
				serveFile(ex, path.substring("/app/android/".length()));
			} else if (path.equals("/app/postYouku.php") || path.equals("/app/postEmail.php")) {
				send(ex, upload(path, ex.getRequestHeaders().getFirst("Content-Type"), body));
			} else if (path.equals("/app/registDevice.php")) {
				String udid = params.get("sUDID");
				String regId = params.get("sRegId");
				if (udid == null || regId == null || regId.isEmpty()) {
					send(ex, answer(400, "sUDID and sRegId are needed", null));
				} else {
					mDevices.put(udid, regId);
					send(ex, answer(200, "OK", null));
				}
			} else if (path.equals("/app/getMessage.php")) {
				// nIndex -1 gives all messages, n >= 0 those from index n on.
				List<Object> messages = readData("messages.json");
				int index = Integer.parseInt(params.getOrDefault("nIndex", "-1"));
				send(ex, answer(200, "OK", messages.subList(Math.min(Math.max(index, 0), messages.size()), messages.size())));
			} else if (path.equals("/notice_api/requestNotice")) {
				long lastSeq = Long.parseLong(params.getOrDefault("lastseq", "0"));
				List<Object> notices = new ArrayList<Object>();
				for (Object o : readData("notices.json")) {
					Map<?, ?> notice = (Map<?, ?>) o;
					if (((Number) notice.get("notice_seq")).longValue() > lastSeq
							&& Objects.equals(notice.get("service"), params.get("service"))
							&& Objects.equals(notice.get("lang"), params.get("lang"))) {
						notices.add(notice);
					}
				}
				Map<String, Object> answer = new LinkedHashMap<String, Object>();
				answer.put("code", 1);
				answer.put("data", notices);
				send(ex, toJson(answer));
			} else {
				ex.sendResponseHeaders(404, -1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	private static void serveFile(HttpExchange ex, String name) throws IOException {
		Path file = dataDir().resolve(name);
		if (!name.matches("[\\w-]+\\.mp4") || !Files.isRegularFile(file)) {
			ex.sendResponseHeaders(404, -1);
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "video/mp4");
		ex.sendResponseHeaders(200, Files.size(file));
		try (OutputStream out = ex.getResponseBody()) {
			Files.copy(file, out);
		}
	}

	/** Reads a multipart/form-data body as FileUploader writes it: part "userfile", URL-encoded fields, "fileSize". */
	private String upload(String path, String contentType, byte[] body) throws IOException {
		Matcher boundary = BOUNDARY.matcher(String.valueOf(contentType));
		if (!String.valueOf(contentType).startsWith("multipart/form-data") || !boundary.find()) {
			return answer(400, "multipart/form-data expected", null);
		}
		byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] data = new byte[body.length + 2];
		data[0] = '\r';
		data[1] = '\n';
		System.arraycopy(body, 0, data, 2, body.length);

		Map<String, String> fields = new LinkedHashMap<String, String>();
		byte[] file = null;
		String fileName = null;
		int at = indexOf(data, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length;
			int next = indexOf(data, delimiter, start);
			int headEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0 || headEnd < 0 || headEnd > next) {
				break; // the closing delimiter "--"
			}
			String head = new String(data, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(data, headEnd + 4, next);
			Matcher name = NAME.matcher(head);
			Matcher filename = FILENAME.matcher(head);
			if (name.find()) {
				if (filename.find()) {
					file = content;
					fileName = new File(filename.group(1)).getName();
				} else {
					fields.put(name.group(1), URLDecoder.decode(new String(content, StandardCharsets.UTF_8), StandardCharsets.UTF_8));
				}
			}
			at = next;
		}
		if (file == null) {
			return answer(400, "no userfile", null);
		}
		if (!String.valueOf(file.length).equals(fields.get("fileSize"))) {
			return answer(400, "fileSize " + fields.get("fileSize") + " but " + file.length + " bytes received", null);
		}
		Path dir = Paths.get(System.getProperty("stub.server.uploads", "target/stub-server/uploads"));
		Files.createDirectories(dir);
		Path stored = Files.createTempFile(dir, "upload-", "-" + fileName);
		Files.write(stored, file);
		fields.put("endpoint", path);
		fields.put("file", stored.toString());
		mUploads.add(fields);
		return answer(200, "OK", null);
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** Form parameters from the query string and from a url-encoded body. */
	private static Map<String, String> params(HttpExchange ex, byte[] body) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		String contentType = ex.getRequestHeaders().getFirst("Content-Type");
		String query = ex.getRequestURI().getRawQuery();
		String form = (query == null ? "" : query) + "&";
		if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
			form += new String(body, StandardCharsets.UTF_8);
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static Path dataDir() {
		return Paths.get(System.getProperty("stub.server.data", "stubs/server/data"));
	}

	@SuppressWarnings("unchecked")
	private static List<Object> readData(String name) throws IOException {
		return (List<Object>) new JsonReader(Files.readString(dataDir().resolve(name))).read();
	}

	private static String answer(int code, String message, List<Object> data) {
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("rsCode", code);
		answer.put("resMsg", message);
		if (data != null) {
			answer.put("data", data);
		}
		return toJson(answer);
	}

	private static void send(HttpExchange ex, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Writes maps, lists, strings (non-ASCII as \\u escapes), numbers, booleans and null. */
	private static String toJson(Object value) {
		StringBuilder b = new StringBuilder();
		if (value instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				b.append(b.length() == 0 ? "{" : ",").append(toJson(e.getKey())).append(':').append(toJson(e.getValue()));
			}
			return b.length() == 0 ? "{}" : b.append('}').toString();
		}
		if (value instanceof List) {
			for (Object o : (List<?>) value) {
				b.append(b.length() == 0 ? "[" : ",").append(toJson(o));
			}
			return b.length() == 0 ? "[]" : b.append(']').toString();
		}
		if (value instanceof String) {
			b.append('"');
			for (char c : ((String) value).toCharArray()) {
				if (c == '"' || c == '\\') {
					b.append('\\').append(c);
				} else if (c < 0x20 || c > 0x7e) {
					b.append(String.format("\\u%04x", (int) c));
				} else {
					b.append(c);
				}
			}
			return b.append('"').toString();
		}
		return String.valueOf(value);
	}

	/** Reads the data files: objects, arrays, strings, integers and other numbers, true, false, null. */
	private static final class JsonReader {
		private final String s;
		private int i;

		JsonReader(String s) {
			this.s = s;
		}

		private char peek() {
			while (Character.isWhitespace(s.charAt(i))) {
				i++;
			}
			return s.charAt(i);
		}

		Object read() {
			char c = peek();
			if (c == '[') {
				i++;
				List<Object> list = new ArrayList<Object>();
				while (peek() != ']') {
					list.add(read());
					if (peek() == ',') {
						i++;
					}
				}
				i++;
				return list;
			}
			if (c == '{') {
				i++;
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				while (peek() != '}') {
					String key = (String) read();
					peek();
					i++; // ':'
					map.put(key, read());
					if (peek() == ',') {
						i++;
					}
				}
				i++;
				return map;
			}
			if (c == '"') {
				StringBuilder b = new StringBuilder();
				for (i++; s.charAt(i) != '"'; i++) {
					char ch = s.charAt(i);
					if (ch == '\\') {
						ch = s.charAt(++i);
						if (ch == 'u') {
							ch = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
							i += 4;
						} else if (ch == 'n') {
							ch = '\n';
						} else if (ch == 't') {
							ch = '\t';
						} else if (ch == 'r') {
							ch = '\r';
						}
					}
					b.append(ch);
				}
				i++;
				return b.toString();
			}
			int start = i;
			while (i < s.length() && ",:]} \t\r\n".indexOf(s.charAt(i)) < 0) {
				i++;
			}
			String word = s.substring(start, i);
			if (word.equals("null")) {
				return null;
			}
			if (word.equals("true") || word.equals("false")) {
				return Boolean.valueOf(word);
			}
			return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
		}
	}
}

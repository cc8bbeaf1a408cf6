/*
 * Stand-in for the FitMiss backend (www.foodapp.example) and the 活动 site
 * (www.fitness-site.example), which we do not have. Plain JDK HTTP server on port 80 of the
 * loopback address that stubs/hosts gives both names, data in memory, seeded from stubs/seed.txt.
 * Each area's endpoints are in its own class (AccountApi, FoodApi, ...).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class FoodAppServer {
	public static final String API = "/httphandle/mobile/";

	public interface Endpoint {
		Object handle(Req r) throws Exception;
	}

	/** One request: query and form parameters merged (passwords from the form alone), and the raw body. */
	public static class Req {
		public final String path;
		public final String contentType;
		public final byte[] body;
		public final Map<String, String> params = new HashMap<String, String>();

		Req(String path, String query, String contentType, byte[] body) {
			this.path = path;
			this.contentType = contentType == null ? "" : contentType;
			this.body = body;
			parse(query);
			params.keySet().removeIf(k -> k.contains("password")); // passwords come from a form body only, never from a URL
			if (this.contentType.startsWith("application/x-www-form-urlencoded"))
				parse(new String(body, StandardCharsets.UTF_8));
		}

		private void parse(String s) {
			if (s == null || s.isEmpty())
				return;
			for (String pair : s.split("&")) {
				int i = pair.indexOf('=');
				String k = i < 0 ? pair : pair.substring(0, i);
				String v = i < 0 ? "" : pair.substring(i + 1);
				params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
			}
		}

		/** The parameter, or "" when absent. */
		public String p(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}
	}

	/** A reply other than plain text: bytes with a type, or a status. */
	public static class Reply {
		final int status;
		final String type;
		final byte[] data;

		public Reply(int status, String type, byte[] data) {
			this.status = status;
			this.type = type;
			this.data = data;
		}

		public static Reply notFound() {
			return new Reply(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	public final Store store;
	private final HttpServer http;
	private final Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();
	private final Map<String, Endpoint> prefixes = new HashMap<String, Endpoint>();

	public FoodAppServer(String address, int port, File seed) throws Exception {
		store = new Store(seed);
		http = HttpServer.create(new InetSocketAddress(address, port), 50);
		http.createContext("/", this::serve);
		http.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(8));
		InfraApi.register(this);
		AccountApi.register(this);
		FoodApi.register(this);
		DiaryApi.register(this);
		ToolApi.register(this);
		FeedApi.register(this);
		QuestionApi.register(this);
		VipApi.register(this);
		http.start();
	}

	/** Registers an endpoint at an exact path, such as API + "login.ashx". */
	public void on(String path, Endpoint e) {
		endpoints.put(path.toLowerCase(), e);
	}

	/** Registers an endpoint for every path under a prefix (pictures). */
	public void under(String prefix, Endpoint e) {
		prefixes.put(prefix.toLowerCase(), e);
	}

	private void serve(HttpExchange x) {
		try {
			String path = x.getRequestURI().getPath();
			InputStream in = x.getRequestBody();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			in.transferTo(buf);
			Req r = new Req(path, x.getRequestURI().getRawQuery(), x.getRequestHeaders().getFirst("Content-Type"), buf.toByteArray());
			Endpoint e = endpoints.get(path.toLowerCase());
			if (e == null)
				for (Map.Entry<String, Endpoint> p : prefixes.entrySet())
					if (path.toLowerCase().startsWith(p.getKey()))
						e = p.getValue();
			Object out;
			try {
				out = e == null ? Reply.notFound() : e.handle(r);
			} catch (Exception ex) {
				ex.printStackTrace();
				out = "error: " + ex;
			}
			Reply reply = out instanceof Reply ? (Reply) out
					: new Reply(200, "text/plain; charset=utf-8", String.valueOf(out).getBytes(StandardCharsets.UTF_8));
			x.getResponseHeaders().set("Content-Type", reply.type);
			x.sendResponseHeaders(reply.status, reply.data.length == 0 ? -1 : reply.data.length);
			OutputStream os = x.getResponseBody();
			os.write(reply.data);
			os.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			x.close();
		}
	}

	/**
	 * Starts the stand-in once for this JVM, in a process of its own, on port 80 of the address that
	 * www.foodapp.example resolves to (stubs/hosts); the process ends with this JVM.
	 */
	public static synchronized void ensureRunning() {
		if (System.getProperty("standin.pid") != null)
			return;
		try {
			String address = InetAddress.getByName("www.foodapp.example").getHostAddress();
			for (int i = 0; i < 50 && answers(address); i++)
				Thread.sleep(100); // one left by an earlier run ends within a second
			String java = System.getProperty("java.home") + "/bin/java";
			ProcessBuilder pb = new ProcessBuilder(java, "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"),
					FoodAppServer.class.getName(), address, String.valueOf(ProcessHandle.current().pid()));
			pb.redirectErrorStream(true).redirectOutput(new File(System.getProperty("standin.log", "target/stand-in.log")));
			System.setProperty("standin.pid", String.valueOf(pb.start().pid()));
			for (int i = 0; i < 200 && !answers(address); i++)
				Thread.sleep(100);
			if (!answers(address))
				throw new IllegalStateException("the stand-in server did not start: see " + System.getProperty("standin.log", "target/stand-in.log"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static boolean answers(String address) {
		try (Socket s = new Socket(address, 80)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Arguments: the address to listen on (127.0.0.1), and the pid of a process whose end stops this server. */
	public static void main(String[] args) throws Exception {
		String address = args.length > 0 ? args[0] : "127.0.0.1";
		new FoodAppServer(address, 80, new File("stubs/seed.txt"));
		System.out.println("stand-in server on " + address + ":80");
		if (args.length > 1) {
			ProcessHandle parent = ProcessHandle.of(Long.parseLong(args[1])).orElse(null);
			while (parent != null && parent.isAlive())
				Thread.sleep(1000);
			System.exit(0);
		}
	}
}

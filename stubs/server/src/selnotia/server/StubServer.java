/*
 * Stand-in of the app's backend (stubs/server), written from the app's own calls: the entry class.
 * HTTP on httpPort (paths /api/<name>, repeated slashes collapsed; form POST or GET query), the TCP/UDP
 * message service on msgPort (MsgService), state in memory (Store), seed data and images in dataDir
 * (seed.json, img/<id>.png).
 *
 * Start: java -cp <classes>:<android-all jar> selnotia.server.StubServer [httpPort [msgPort [dataDir]]]
 * (defaults 18080, 18081, stubs/server/data). Commands, one per line on stdin (see Api.HELP):
 *   accept <order_id> | refuse <order_id> | reply <shop_id> <phone_uid> <text>
 *   version <newest> <update_url> <readme> | lifedel <life_id> | expire | list | help | quit
 */
package selnotia.server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StubServer {

	final Api api;
	final File imgDir;
	final HttpServer http;
	final MsgService msg;
	final ExecutorService pool = Executors.newCachedThreadPool(MsgService.daemon("stub-http"));

	StubServer(int httpPort, int msgPort, File dataDir) throws Exception {
		api = new Api(new Store(new File(dataDir, "seed.json")));
		imgDir = new File(dataDir, "img");
		http = HttpServer.create(new InetSocketAddress(httpPort), 50);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					serve(ex);
				} finally {
					ex.close();
				}
			}
		});
		http.setExecutor(pool);
		msg = new MsgService(msgPort, api);
		api.msgService = msg;
		http.start();
	}

	public static StubServer start(int httpPort, int msgPort, File dataDir) {
		try {
			return new StubServer(httpPort, msgPort, dataDir);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("stub server failed to start: " + e, e);
		}
	}

	public void stop() {
		api.stop();
		http.stop(0);
		msg.stop();
		pool.shutdownNow();
	}

	/** One command line, as typed on stdin; answers what it did. */
	public String command(String line) {
		return api.command(line);
	}

	static void params(String raw, Map<String, String> p) throws IOException {
		if (raw == null || raw.length() == 0) return;
		for (String pair : raw.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
			p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
	}

	void serve(HttpExchange ex) throws IOException {
		java.net.URI uri = ex.getRequestURI();
		// "//api/x" (host + "/" + "/api/x") parses as a URI whose authority is "api"
		String path = (uri.getScheme() == null && uri.getRawAuthority() != null ? "/" + uri.getRawAuthority() : "")
				+ uri.getRawPath();
		path = path.replaceAll("/+", "/");
		String name = path.startsWith("/api/") ? path.substring(5).replaceAll("/$", "") : "";
		Map<String, String> p = new HashMap<String, String>();
		JSONObject r;
		try {
			params(uri.getRawQuery(), p);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = ex.getRequestBody();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0; ) body.write(b, 0, n);
			params(body.toString("UTF-8"), p);
			if (name.equals("shop_show_img")) {
				showImg(ex, Api.str(p, "id"));
				return;
			}
			r = api.call(name, p);
		} catch (Api.Fail f) {
			r = fail(f.getMessage());
		} catch (Exception e) {
			Api.log(name + " failed: " + e);
			r = fail("参数错误");
		}
		int status = 200;
		if (r == null) {
			status = 404;
			r = fail("没有这个接口：" + path);
		}
		send(ex, status, "application/json; charset=utf-8", r.toString().getBytes("UTF-8"));
	}

	static JSONObject fail(String msg) {
		try {
			return new JSONObject().put("ret", false).put("msg", msg);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	void showImg(HttpExchange ex, String id) throws IOException {
		File f = new File(imgDir, id + ".png");
		if (id.matches("\\d+") && f.isFile()) send(ex, 200, "image/png", Files.readAllBytes(f.toPath()));
		else send(ex, 404, "text/plain", "no image".getBytes("UTF-8"));
	}

	static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length);
		OutputStream os = ex.getResponseBody();
		os.write(data);
		os.close();
	}

	public static void main(String[] args) throws Exception {
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		int msgPort = args.length > 1 ? Integer.parseInt(args[1]) : 18081;
		File dataDir = new File(args.length > 2 ? args[2] : "stubs/server/data");
		StubServer server = start(httpPort, msgPort, dataDir);
		System.out.println("stub server: http " + httpPort + ", messages tcp+udp " + msgPort + ", data " + dataDir
				+ " (type help for commands)");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line; (line = in.readLine()) != null; ) {
			if (line.trim().equals("quit")) {
				server.stop();
				return;
			}
			System.out.println(server.command(line));
		}
		Thread.currentThread().join(); // stdin closed (started in the background): keep serving
	}
}

// Stand-in, not the real thing: a small server on the JDK's HTTP server that takes the place of
// the ad server and of the cross-selling host (feeds, images, pixels, click counters) for tests
// and the start. A POST answers stubs/ads/<slotId>.json, or {} where there is none; a GET serves
// stubs/www by the request's path, a proxy-style absolute URI included, else 404.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

public class StandInServer {
	private static HttpServer server;
	
	// Each request, as "METHOD uri" and for a POST its form
	public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	
	// Starts once on a free loopback port and points the settings at it
	public static synchronized void start() throws IOException {
		if(server == null) {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", StandInServer::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		String host = server.getAddress().getAddress().getHostAddress();
		int port = server.getAddress().getPort();
		System.setProperty("adserver.uri", "http://"+host+":"+port+"/getad");
		System.setProperty("http.proxyHost", host);
		System.setProperty("http.proxyPort", String.valueOf(port));
	}
	
	private static void handle(HttpExchange exchange) throws IOException {
		String request = exchange.getRequestMethod()+" "+exchange.getRequestURI();
		byte[] body = null;
		if(exchange.getRequestMethod().equals("POST")) {
			String form = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8);
			request += " "+form;
			String slotId = "";
			for(String field : form.split("&")) {
				if(field.startsWith("slotId=")) {
					slotId = field.substring(7);
				}
			}
			Path ad = Paths.get("stubs", "ads", slotId+".json");
			body = Files.isRegularFile(ad) ? Files.readAllBytes(ad) : "{}".getBytes(StandardCharsets.UTF_8);
		}
		else {
			Path file = Paths.get("stubs", "www", exchange.getRequestURI().getPath());
			if(Files.isRegularFile(file)) {
				body = Files.readAllBytes(file);
			}
		}
		System.out.println("stand-in: "+request+" -> "+(body != null ? 200 : 404));
		requests.add(request);
		
		exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
		if(body != null) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}
}

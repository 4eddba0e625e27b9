/*
 * A stand-in for the BDI REST service, which can't be had here. It serves the tests, the README's
 * example and a person trying the client by hand: it keeps posted documents in memory and answers
 * data, result-query and bulk-result-query from them, over http or, with the keystore beside this
 * folder and a client certificate, over https. It is not the service itself.
 */
package com.hp.indi.bdi.client.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves /rest-service/api/{dataType}/{queryType} on loopback from documents kept in memory, and
 * prints each request as a line: method, URI and Content-Encoding.
 */
public final class BdiServiceStub {
	private static final String API_PATH = "/rest-service/api/";
	private static final String[] REQUIRED_PARAMS = {"product", "tenantid", "workspace", "dataid"};
	private static final String DATA_ID_PARAM = "dataid";
	private static final String CLIENT_CERTIFICATE_HEADER = "X-CERT";
	private static final String UNCOMPRESSED_LENGTH_HEADER = "Uncompressed-Content-Length";
	private static final String KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD";

	/** Touched only by the server's one dispatcher thread, which runs the requests one at a time. */
	private final Map<String, List<String>> documents = new HashMap<>();
	private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	private final HttpServer server;

	/**
	 * Starts the stand-in.
	 *
	 * @param port  The port to listen on, 0 for a free one.
	 * @param https true to serve https and ask for a client certificate, false for http.
	 * @throws Exception When the server or its SSL context can't be made.
	 */
	public BdiServiceStub(int port, boolean https) throws Exception {
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
		if (https) {
			HttpsServer httpsServer = HttpsServer.create(address, 0);
			httpsServer.setHttpsConfigurator(new HttpsConfigurator(buildSSLContext()) {
				@Override
				public void configure(HttpsParameters params) {
					params.setNeedClientAuth(true);
				}
			});
			server = httpsServer;
		} else {
			server = HttpServer.create(address, 0);
		}
		server.createContext(API_PATH, this::handle);
		server.start();
	}

	/**
	 * Starts the stand-in until the process ends.
	 *
	 * @param args The port (8080 when left out), then "https" to serve https.
	 * @throws Exception When it can't start.
	 */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		boolean https = args.length > 1 && "https".equals(args[1]);
		BdiServiceStub stub = new BdiServiceStub(port, https);
		System.out.printf("BDI stand-in on %s://localhost:%d%s%n", https ? "https" : "http", stub.getPort(), API_PATH);
	}

	/**
	 * @return The port it listens on.
	 */
	public int getPort() {
		return server.getAddress().getPort();
	}

	/**
	 * @return The requests that arrived, each as the line printed for it.
	 */
	public List<String> getRequests() {
		return requests;
	}

	/**
	 * Stops the stand-in.
	 */
	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (InputStream body = exchange.getRequestBody()) {
			String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
			String request = exchange.getRequestMethod() + " " + exchange.getRequestURI()
					+ (encoding == null ? "" : " Content-Encoding: " + encoding);
			System.out.println(request);
			requests.add(request);
			String[] path = exchange.getRequestURI().getPath().substring(API_PATH.length()).split("/");
			Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
			for (String name : REQUIRED_PARAMS) {
				if (params.getOrDefault(name, "").isEmpty()) {
					respond(exchange, 400, "Missing query parameter: " + name);
					return;
				}
			}
			String pem = exchange.getRequestHeaders().getFirst(CLIENT_CERTIFICATE_HEADER);
			if (pem != null && !isCertificate(pem)) {
				respond(exchange, 401, "X-CERT is not a Base64 PEM certificate");
				return;
			}
			String route = path.length == 2 ? exchange.getRequestMethod() + " " + path[1] : "";
			String key = String.join("/", path[0], params.get("product"), params.get("tenantid"), params.get("workspace"), "");
			String dataId = params.get(DATA_ID_PARAM);
			switch (route) {
				case "POST data-in":
					byte[] data = readBody(exchange, body, encoding);
					if (data == null) {
						respond(exchange, 400, UNCOMPRESSED_LENGTH_HEADER + " does not match the body");
						return;
					}
					documents.computeIfAbsent(key + dataId, k -> new ArrayList<>())
							.add(new String(data, StandardCharsets.UTF_8));
					respond(exchange, 200, "");
					break;
				case "GET data":
					respond(exchange, 200, readData(key + dataId, params).toString());
					break;
				case "GET result-query":
					JSONArray result = toJson(documents.getOrDefault(key + dataId, Collections.emptyList()));
					respond(exchange, result.isEmpty() ? 404 : 200, result.isEmpty() ? "No result for " + dataId : result.toString());
					break;
				case "GET bulk-result-query":
					JSONObject results = new JSONObject();
					for (String queryId : dataId.split(",")) {
						results.put(queryId, toJson(documents.getOrDefault(key + queryId, Collections.emptyList())));
					}
					respond(exchange, 200, results.toString());
					break;
				default:
					respond(exchange, 404, "Not found: " + exchange.getRequestURI().getPath());
			}
		}
	}

	/**
	 * Returns the body, gunzipped when it is gzip, or null when its length differs from the
	 * Uncompressed-Content-Length sent with it.
	 */
	private static byte[] readBody(HttpExchange exchange, InputStream body, String encoding) throws IOException {
		if (!"gzip".equals(encoding)) {
			return body.readAllBytes();
		}
		byte[] data = new GZIPInputStream(body).readAllBytes();
		String length = exchange.getRequestHeaders().getFirst(UNCOMPRESSED_LENGTH_HEADER);
		return length == null || Long.parseLong(length) == data.length ? data : null;
	}

	private JSONArray readData(String key, Map<String, String> params) {
		String searchString = params.get("searchString");
		List<String> found = new ArrayList<>();
		for (String document : documents.getOrDefault(key, Collections.emptyList())) {
			if (searchString == null || document.contains(searchString)) {
				found.add(document);
			}
		}
		int from = Math.min(Integer.parseInt(params.getOrDefault("from", "0")), found.size());
		int size = Integer.parseInt(params.getOrDefault("size", String.valueOf(found.size())));
		return toJson(found.subList(from, Math.min(found.size(), from + size)));
	}

	private static JSONArray toJson(List<String> texts) {
		JSONArray array = new JSONArray();
		for (String text : texts) {
			try {
				array.put(new JSONObject(text));
			} catch (JSONException e) {
				array.put(text);
			}
		}
		return array;
	}

	private static boolean isCertificate(String encodedPem) {
		try {
			byte[] pem = Base64.getMimeDecoder().decode(encodedPem);
			CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem));
			return true;
		} catch (IllegalArgumentException | CertificateException e) {
			return false;
		}
	}

	private static Map<String, String> parseQuery(String query) {
		Map<String, String> params = new HashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] nameValue = pair.split("=", 2);
				params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
						nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return params;
	}

	private static void respond(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static SSLContext buildSSLContext() throws Exception {
		char[] password = KEYSTORE_PASSWORD.toCharArray();
		KeyStore keyStore = KeyStore.getInstance("jks");
		try (InputStream in = BdiServiceStub.class.getClassLoader().getResourceAsStream("keystore")) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagerFactory.init(keyStore, password);
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(keyStore);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
		return sslContext;
	}
}

/*
 * Exercises each BdiClient operation end to end against BdiServiceStub, checking both the returned
 * data and the request line the stub recorded for it. Clients come from BdiClientFactory and are
 * switched to http, except where https, proxy settings or classpath lookup are under test. System
 * properties are saved and restored around each test because key store, pem and proxy settings
 * live there. The shared stub keeps every posted document for the whole class, so each test posts
 * under its own data id.
 */
package com.hp.indi.bdi.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.hp.indi.bdi.client.stub.BdiServiceStub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs each job of the client against the BDI stand-in, over http unless a test says otherwise.
 */
public class BdiClientTest {
	private static final String DATA_TYPE = "events";
	private static final String PRODUCT = "demo";
	private static final long TENANT_ID = 1001L;
	private static final String WORKSPACE = "ws";
	private static final String HOST = "localhost";

	private static BdiServiceStub stub;
	private Properties savedProperties;

	@BeforeClass
	public static void startStub() throws Exception {
		stub = new BdiServiceStub(0, false);
	}

	@AfterClass
	public static void stopStub() {
		stub.stop();
	}

	@Before
	public void saveProperties() {
		// Cloned so that later setProperty calls on the live object leave the snapshot unchanged.
		savedProperties = (Properties) System.getProperties().clone();
	}

	@After
	public void restoreProperties() {
		// Replacing the whole object also drops the properties that a test or setProxy added.
		System.setProperties(savedProperties);
	}

	@Test
	public void postJsonThenGetData() throws IOException {
		BdiClient client = httpClient(HOST);
		client.post(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE, "json 1&x=y", new JSONObject().put("name", "first"),
				Collections.singletonMap("note", "a b&c"));
		// Expects form encoding: json 1&x=y becomes json+1%26x%3Dy and a b&c becomes a+b%26c.
		// Extra parameters must follow dataid, and JSON must be sent with Content-Encoding json.
		assertTrue(lastRequest().startsWith("POST /rest-service/api/events/data-in?product=demo&tenantid=1001&workspace=ws"
				+ "&dataid=json+1%26x%3Dy&note=a+b%26c Content-Encoding: json"));
		// The stub decodes the & and = back into one dataid value, so the read uses the same key
		// as the post.
		JSONArray data = new JSONArray(read(client.getData(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE, "json 1&x=y", 0, 10, null)));
		assertEquals("first", data.getJSONObject(0).getString("name"));
		assertEquals(1, data.length());
	}

	@Test
	public void postFileGzipOnlyOver1024Bytes() throws IOException {
		BdiClient client = httpClient(HOST);
		// The 1025-byte file must be gzipped and the 1024-byte file must not; each size has its
		// own data id.
		for (int size : new int[]{1025, 1024}) {
			String text = "x".repeat(size);
			File file = File.createTempFile("bdi", ".txt");
			file.deleteOnExit();
			Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
			client.post(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE, "file-" + size, file);
			assertEquals(size > 1024, lastRequest().endsWith("Content-Encoding: gzip"));
			JSONArray data = new JSONArray(read(client.getData(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE, "file-" + size, 0, 1, null)));
			// The stub returns non-JSON text as a JSON string; equality shows the gzipped body was
			// decoded intact.
			assertEquals(text, data.getString(0));
		}
	}

	@Test
	public void getDataAppliesFromSizeAndSearchString() throws IOException {
		BdiClient client = httpClient(HOST);
		for (String word : new String[]{"alpha", "beta & gamma", "delta"}) {
			client.post(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE, "paged", new JSONObject().put("word", word));
		}
		// From 1 with size 1 takes subList(1, 2) of the three posted documents, which is the
		// second.
		JSONArray page = new JSONArray(read(client.getData(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE, "paged", 1, 1, null)));
		assertEquals("[{\"word\":\"beta & gamma\"}]", page.toString());
		// Only the second document contains a & g, and that string must survive query encoding
		// intact.
		JSONArray found = new JSONArray(read(client.getData(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE, "paged", 0, 10, "a & g")));
		assertEquals("[{\"word\":\"beta & gamma\"}]", found.toString());
	}

	@Test
	public void getResultOfKnownAndUnknownQuery() throws IOException {
		BdiClient client = httpClient(HOST);
		client.post(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE, "query-1", new JSONObject().put("count", 3));
		assertEquals("[{\"count\":3}]", read(client.getResult(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE, "query-1")));
		// The stub answers 404 for an id that has no documents.
		assertThrows(ClientException.class, () -> client.getResult(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE, "unknown"));
	}

	@Test
	public void getBulkResultJoinsIds() throws IOException {
		BdiClient client = httpClient(HOST);
		client.post(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE, "bulk-1", new JSONObject().put("count", 1));
		JSONObject results = new JSONObject(read(client.getBulkResult(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE,
				Arrays.asList("bulk-1", "bulk-2"))));
		// The ids are joined by a comma and sent as %2C; the stub splits them back apart.
		assertTrue(lastRequest().endsWith("&dataid=bulk-1%2Cbulk-2"));
		assertEquals(1, results.getJSONArray("bulk-1").getJSONObject(0).getInt("count"));
		// An id that was never posted yields an empty array here, unlike getResult.
		assertTrue(results.getJSONArray("bulk-2").isEmpty());
	}

	@Test
	public void clientUsesHttpsWithClientCertificateUntilSetUseSSLFalse() throws Exception {
		BdiServiceStub httpsStub = new BdiServiceStub(0, true);
		try {
			// There is no setUseSSL call, so this relies on the factory default being https with a
			// client certificate the stub accepts.
			BdiClient client = BdiClientFactory.getBdiClient(HOST, httpsStub.getPort());
			client.post(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE, "secure", new JSONObject().put("tls", true));
			assertEquals("[{\"tls\":true}]", read(client.getData(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE, "secure", 0, 1, null)));
			// Relies on the client loading the key store again for each request rather than
			// reusing the earlier SSL setup.
			System.setProperty("keystore_password", "not the password");
			ClientException e = assertThrows(ClientException.class,
					() -> client.getData(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE, "secure", 0, 1, null));
			assertEquals("Failed to load key store file", e.getCause().getMessage());
			((BdiClientImpl) client).setUseSSL(false);
			assertThrows(ClientException.class, () -> client.getData(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE, "secure", 0, 1, null));
		} finally {
			httpsStub.stop();
		}
	}

	@Test
	public void setProxySetsPropertiesOfCurrentProtocol() {
		BdiClient client = BdiClientFactory.getBdiClient(HOST, stub.getPort());
		// Neither this call nor the next may set https.proxyHost.
		client.setProxy(null, 3128, "user", "secret");
		client.setProxy("proxy.example", null);
		assertNull(System.getProperty("https.proxyHost"));
		client.setProxy("proxy.example", 3128, null, "secret");
		assertEquals("proxy.example", System.getProperty("https.proxyHost"));
		assertEquals("3128", System.getProperty("https.proxyPort"));
		// Without a user, no password is set either.
		assertNull(System.getProperty("https.proxyPassword"));
		client.setProxy("proxy.example", 3128, "user", "secret");
		assertEquals("user", System.getProperty("https.proxyUser"));
		assertEquals("secret", System.getProperty("https.proxyPassword"));
		// Only the https.* properties change, since this client stays on https.
		assertNull(System.getProperty("http.proxyHost"));
	}

	@Test
	public void requestGoesThroughHttpProxy() throws IOException {
		BdiClient client = httpClient("bdi.invalid");
		client.setProxy(HOST, stub.getPort());
		client.post(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE, "proxied", new JSONObject().put("via", "proxy"));
		// Through a proxy the request line carries the absolute URI with the target host; the stub
		// records it that way while still routing by path.
		assertTrue(lastRequest().startsWith("POST http://bdi.invalid:" + stub.getPort() + "/rest-service/api/events/data-in?"));
		assertEquals("[{\"via\":\"proxy\"}]", read(client.getData(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE, "proxied", 0, 1, null)));
	}

	@Test
	public void rejectedPostCarriesStatusAndMessage() {
		BdiClient client = httpClient(HOST);
		ClientException e = assertThrows(ClientException.class,
				() -> client.post(DATA_TYPE, PRODUCT, TENANT_ID, "", "empty", new JSONObject()));
		// The stub checks product, tenantid, workspace and dataid in that order and treats an
		// empty value as missing.
		assertEquals("Response status: 400, Response message: Missing query parameter: workspace", e.getCause().getMessage());
	}

	@Test
	public void pemFileWithoutCertificateIsRefused() throws Exception {
		File pemFolder = Files.createTempDirectory("bdi pem").toFile();
		pemFolder.deleteOnExit();
		File pem = new File(pemFolder, "octane_cert.pem");
		pem.deleteOnExit();
		Files.write(pem.toPath(), "no certificate".getBytes(StandardCharsets.UTF_8));
		System.setProperty("pem_file", pem.getPath());
		BdiClient client = httpClient(HOST);
		ClientException e = assertThrows(ClientException.class,
				() -> client.post(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE, "pem", new JSONObject()));
		// The stub answers 401 only for an X-CERT header that isn't a Base64 X.509 certificate, so
		// the client must send a header built from this file.
		assertTrue(e.getCause().getMessage().startsWith("Response status: 401"));
		assertThrows(ClientException.class, () -> client.getData(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE, "pem", 0, 1, null));
		// The same file as the classpath resource, in a folder whose name has a space.
		System.clearProperty("pem_file");
		// Without the property, the client is expected to find a resource with that file name,
		// which this loader serves from the folder.
		BdiClient resourceClient = clientWithResourcesIn(pemFolder);
		e = assertThrows(ClientException.class,
				() -> resourceClient.post(DATA_TYPE, PRODUCT, TENANT_ID, WORKSPACE, "pem", new JSONObject()));
		assertTrue(e.getCause().getMessage().startsWith("Response status: 401"));
	}

	/**
	 * setUseSSL is reached through BdiClientImpl, so the factory must return that class.
	 */
	private static BdiClient httpClient(String host) {
		BdiClient client = BdiClientFactory.getBdiClient(host, stub.getPort());
		((BdiClientImpl) client).setUseSSL(false);
		return client;
	}

	/**
	 * Makes an http client whose classes are loaded anew, so that it finds its classpath resources in
	 * the given folder.
	 */
	private static BdiClient clientWithResourcesIn(File folder) throws Exception {
		URL classes = BdiClientImpl.class.getProtectionDomain().getCodeSource().getLocation();
		ClassLoader loader = new URLClassLoader(new URL[]{folder.toURI().toURL(), classes}, BdiClientTest.class.getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Only these two classes are loaded child-first, so their resource lookups go
				// through this loader. BdiClient still comes from the parent, which lets the cast
				// below work.
				boolean own = name.equals(BdiClientImpl.class.getName()) || name.equals(BdiClientFactory.class.getName());
				// Without this check, a repeat loadClass would call findClass again and fail with
				// LinkageError.
				Class<?> loaded = findLoadedClass(name);
				return loaded == null && own ? findClass(name) : super.loadClass(name, resolve);
			}

			@Override
			public URL getResource(String name) {
				// Skips the parent, so a file of the same name on the test classpath can't shadow
				// the one in the folder.
				return findResource(name);
			}
		};
		BdiClient client = (BdiClient) loader.loadClass(BdiClientFactory.class.getName())
				.getMethod("getBdiClient", String.class, int.class).invoke(null, HOST, stub.getPort());
		// Reflection is needed because this BdiClientImpl is a different class from the one
		// compiled in, and a cast to it would throw ClassCastException.
		client.getClass().getMethod("setUseSSL", boolean.class).invoke(client, false);
		return client;
	}

	private static String lastRequest() {
		List<String> requests = stub.getRequests();
		// The log spans every test in the class; the separate https stub keeps its own log.
		return requests.get(requests.size() - 1);
	}

	private static String read(InputStream in) throws IOException {
		try (InputStream stream = in) {
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}

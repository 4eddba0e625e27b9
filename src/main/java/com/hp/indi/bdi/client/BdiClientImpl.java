/*
 * Turns each query or upload into a URL on the target host and sends it through a JAX-RS client
 * that is built anew for each call. buildUrl makes the URL, getClientBuilder adds the TLS context
 * when useSSL is set, and get or sendData does the request. When a pem could be read at
 * construction, it goes along Base64-encoded in a header. Proxy settings go to JVM-wide system
 * properties and so affect every client in the process. Failures are wrapped in ClientException.
 */
package com.hp.indi.bdi.client;

import com.amazonaws.util.StringInputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Variant;

import org.glassfish.jersey.client.filter.EncodingFeature;
import org.glassfish.jersey.client.filter.EncodingFilter;
import org.glassfish.jersey.internal.util.Base64;
import org.glassfish.jersey.message.GZipEncoder;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client to use in order to access bdi.
 * Can be used to query the server for data, and post new data into it.
 */
public class BdiClientImpl implements BdiClient {
	private static final Logger LOGGER = LoggerFactory.getLogger(BdiClientImpl.class);
	/**
	 * Size limit in bytes for file uploads: a 1024-byte file is sent plain, and a 1025-byte file
	 * is sent gzip-encoded.
	 */
	private static final int MIN_SIZE4ZIP = 1024;
	private static final String SECURE_APP_PROTOCOL = "https";
	private static final String NON_SECURE_APP_PROTOCOL = "http";
	/**
	 * These suffixes follow "http" or "https" to form the JVM proxy property names, such as
	 * "https.proxyHost".
	 */
	private static final String PROXY_HOST = ".proxyHost";
	private static final String PROXY_PORT = ".proxyPort";
	private static final String PROXY_USER = ".proxyUser";
	private static final String PROXY_PASSWORD = ".proxyPassword";
	private static final String GZIP = "gzip";
	private static final String FROM_PARAM = "from";
	private static final String SIZE_PARAM = "size";
	private static final String SEARCH_STRING_PARAM = "searchString";
	/**
	 * Each query type becomes the path segment after the data type, choosing which server endpoint
	 * is called.
	 */
	private static final String DATA_IN_QUERY_TYPE = "data-in";
	private static final String DATA_READ_QUERY_TYPE = "data";
	private static final String RESULT_QUERY_QUERY_TYPE = "result-query";
	private static final String BULK_RESULT_QUERY_QUERY_TYPE = "bulk-result-query";
	private static final String CLIENT_CERTIFICATE_HEADER = "X-CERT";
	/** The system property that gives the keystore's password, KEYSTORE_PASSWORD when unset. */
	private static final String KEYSTORE_PASSWORD_PROPERTY = "keystore_password";
	private static final String DEFAULT_KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD";

	private String host;
	private int port;
	/**
	 * Null when no pem could be read; the certificate header is then left off every request.
	 */
	private String encodedPem;
	private boolean useSSL;

	/**
	 * Creates a new BdiClientImpl object.
	 *
	 * @param host The host we connect to.
	 * @param port The port we connect to.
	 */
	BdiClientImpl(String host, int port) {
		this.host = host;
		this.port = port;
		// Connections default to https until setUseSSL is called.
		useSSL = true;
		// The pem is read once here, so changing the pem_file property later has no effect on this
		// instance.
		encodedPem = getEncodedPem();
	}

	@Override
	public InputStream getResult(String dataType, String product, long tenantId, String workspace, String queryId) {
		String url = buildUrl(dataType, RESULT_QUERY_QUERY_TYPE, product, tenantId, workspace, queryId, Collections.emptyMap());
		return get(url);
	}

	@Override
	public InputStream getBulkResult(String dataType, String product, long tenantId, String workspace, List<String> queryIdList) {

		String listDelimiter = ",";
		StringBuilder queryIdStr = new StringBuilder();

		// Joins the ids with commas and no trailing delimiter: ["a","b","c"] gives "a,b,c", and an
		// empty list gives an empty dataid.
		for (int i = 0; i < queryIdList.size(); i++) {
			queryIdStr.append(queryIdList.get(i));
			if (i < queryIdList.size() - 1) {
				queryIdStr.append(listDelimiter);
			}
		}
		// encodeParam in buildUrl turns the commas into %2C, so the server receives "a%2Cb%2Cc" as
		// one dataid value.
		String url = buildUrl(dataType, BULK_RESULT_QUERY_QUERY_TYPE, product, tenantId, workspace, queryIdStr.toString(), Collections.emptyMap());
		return get(url);
	}

	@Override
	public InputStream getData(String dataType, String product, long tenantId, String workspace, String dataId, long from, long size, String searchString) {
		Map<String, String> params = new HashMap<>();
		params.put(FROM_PARAM, String.valueOf(from));
		params.put(SIZE_PARAM, String.valueOf(size));

		// With a null search string the parameter is omitted rather than sent empty.
		if (searchString != null) {
			params.put(SEARCH_STRING_PARAM, searchString);
		}

		// A map iterates in no fixed order, so from, size and searchString can follow dataid in
		// any order.
		String url = buildUrl(dataType, DATA_READ_QUERY_TYPE, product, tenantId, workspace, dataId, params);
		return get(url);
	}

	@Override
	public void post(String dataType, String product, long tenantId, String workspace, String dataId, JSONObject data) {
		post(dataType, product, tenantId, workspace, dataId, data, Collections.emptyMap());
	}

	@Override
	public void post(String dataType, String product, long tenantId, String workspace, String dataId, JSONObject data,
	                 Map<String, String> additionalQueryParams) {
		try {
			ClientBuilder clientBuilder = getClientBuilder();
			Client client = clientBuilder.build();
			WebTarget webTarget = client
					.target(buildUrl(dataType, DATA_IN_QUERY_TYPE, product, tenantId, workspace, dataId, additionalQueryParams));

			// The JSON is sent as its string form, uncompressed.
			try (InputStream inputStream = new StringInputStream(data.toString())) {
				Invocation.Builder builder = webTarget.request();

				if (encodedPem != null) {
					builder = builder.header(CLIENT_CERTIFICATE_HEADER, encodedPem);
				}

				// Closing the client in finally runs after the send, whether or not the send
				// succeeded.
				sendData(builder, inputStream, MediaType.APPLICATION_JSON_TYPE, "json");
			} finally {
				client.close();
			}
		} catch (Exception e) {
			// Every failure, including a non-200 ClientException from sendData, is wrapped again
			// here.
			throw new ClientException("Failed to send data to bdi.", e);
		}
	}

	@Override
	public void post(String dataType, String product, long tenantId, String workspace, String dataId, File data) {
		post(dataType, product, tenantId, workspace, dataId, data, Collections.emptyMap());
	}

	@Override
	public void post(String dataType, String product, long tenantId, String workspace, String dataId, File data,
	                 Map<String, String> additionalQueryParams) {
		try {
			ClientBuilder clientBuilder = getClientBuilder();
			// The encoders let the gzip content encoding chosen below compress the body while it
			// is written.
			clientBuilder = clientBuilder.register(new EncodingFeature());
			clientBuilder = clientBuilder.register(EncodingFilter.class);
			clientBuilder = clientBuilder.register(GZipEncoder.class);
			Client client = clientBuilder.build();
			long size = data.length();
			boolean zip = false;
			String encoding = null;

			// Only the file length decides compression, so a small file is never gzipped.
			if (size > MIN_SIZE4ZIP) {
				zip = true;
			}

			Invocation.Builder builder = client
					.target(buildUrl(dataType, DATA_IN_QUERY_TYPE, product, tenantId, workspace, dataId, additionalQueryParams))
					.request();
			if (encodedPem != null) {
				builder.header(CLIENT_CERTIFICATE_HEADER, encodedPem);
			}

			if (zip) {
				// Tells the server the size before compression, since the sent body is smaller.
				builder = builder.header("Uncompressed-Content-Length", size);
				encoding = GZIP;
			}

			try (InputStream in = new FileInputStream(data)) {
				sendData(builder, in, MediaType.APPLICATION_OCTET_STREAM_TYPE, encoding);
			} finally {
				client.close();
			}
		} catch (Exception e) {
			throw new ClientException("Failed to send data to bdi.", e);
		}
	}

	@Override
	public void setProxy(String host, Integer port) {
		setProxy(host, port, null, null);
	}

	@Override
	public void setProxy(String host, Integer port, String user, String password) {
		// Both host and port are required; user without password sets only the user property, and
		// a password without a user is ignored.
		if (host != null && port != null) {
			String protocol = NON_SECURE_APP_PROTOCOL;
			if (useSSL) {
				protocol = SECURE_APP_PROTOCOL;
			}
			// The protocol prefix comes from useSSL at this moment, so calling setUseSSL
			// afterwards leaves the proxy set for the other scheme.
			System.setProperty(protocol + PROXY_HOST, host);
			System.setProperty(protocol + PROXY_PORT, port.toString());
			if (user != null) {
				System.setProperty(protocol + PROXY_USER, user);
				if (password != null) {
					System.setProperty(protocol + PROXY_PASSWORD, password);
				}
			}
		} else {
			LOGGER.error("received null proxy properties");
		}
	}

	/**
	 * Returns the response body as a stream for the caller to read. A non-success status makes the
	 * JAX-RS get throw, and that is wrapped in ClientException.
	 */
	private InputStream get(String url) {
		InputStream in;
		try {
			ClientBuilder builder = getClientBuilder();
			Client client = builder.build();
			WebTarget webTarget = client.target(url);

			if (encodedPem != null) {
				in = webTarget.request().header(CLIENT_CERTIFICATE_HEADER, encodedPem).get(InputStream.class);
			} else {
				in = webTarget.request().get(InputStream.class);
			}
		} catch (Exception e) {
			throw new ClientException("Failed to get data from bdi", e);
		}
		return in;
	}

	private String buildUrl(String dataType, String queryType, String product, long tenantId, String workspace, String dataId, Map<String, String> additionalQueryParams) {
		String protocol = NON_SECURE_APP_PROTOCOL;
		if (useSSL) {
			protocol = SECURE_APP_PROTOCOL;
		}


		String url = String.format("%s://%s:%d/rest-service/api/%s/%s?product=%s&tenantid=%d&workspace=%s&dataid=%s",
				protocol, host, port, dataType, queryType, encodeParam(product), tenantId, encodeParam(workspace), encodeParam(dataId));


		// Keys and values are encoded too, so a value "a b" arrives as "a+b".
		for (Map.Entry<String, String> entry : additionalQueryParams.entrySet()) {
			url = url.concat("&");
			url = url.concat(encodeParam(entry.getKey()) + "=" + encodeParam(entry.getValue()));
		}
		return url;
	}

	private String encodeParam(String param) {
		String encodedParam;
		try {
			// Form encoding: spaces become "+" and reserved characters become percent escapes in
			// UTF-8.
			encodedParam = URLEncoder.encode(param, StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e) {
			throw new ClientException(String.format("Received bad query parameter: %s", param));
		}

		return encodedParam;
	}

	private ClientBuilder getClientBuilder() {
		ClientBuilder clientBuilder;

		if (useSSL) {
			// A new SSL context, with its keystore loaded from the classpath, is built for every
			// request.
			SSLContext sslContext = buildSSLContext();
			clientBuilder = ClientBuilder.newBuilder()
					.sslContext(sslContext)
					.hostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
		} else {
			clientBuilder = ClientBuilder.newBuilder();
		}

		return clientBuilder;
	}

	private void sendData(Invocation.Builder builder, InputStream inputStream, MediaType mediaType, String encoding) {
		// A null encoding leaves out the content encoding; "gzip" sets it so the registered
		// encoder compresses the stream.
		Response response = builder.post(Entity.entity(inputStream, new Variant(mediaType, (String) null, encoding)));
		// Only 200 counts as success; any other status, 201 included, throws with the response
		// body as the message.
		if (response.getStatus() != 200) {
			String errorMsg = response.readEntity(String.class);
			throw new ClientException(String.format("Response status: %d, Response message: %s", response.getStatus(), errorMsg));
		}
		response.close();
	}

	private String getEncodedPem() {
		String pem;
		// An explicit file path in the pem_file property wins over the bundled classpath resource.
		String path = System.getProperty("pem_file");
		URL resource = null;

		if (path == null) {
			try {
				// A missing resource makes getResource return null and the next call throw. The catch
				// below turns that into a null pem.
				resource = BdiClientImpl.class.getClassLoader().getResource("octane_cert.pem");
				path = resource.getPath();
				if (path == null) {
					LOGGER.error("Cannot read pem file from configuration!");
					return null;
				}
			} catch (Exception ex) {
				logError("Cannot read pem file from configuration!", ex);
				return null;
			}
		}

		// resource stays null when pem_file was set, so that choice selects reading from a file
		// path rather than from the classpath resource.
		try (BufferedReader br = new BufferedReader(resource == null ? new FileReader(path) : new InputStreamReader(resource.openStream()))) {
			StringBuilder sb = new StringBuilder();
			String line = br.readLine();

			// Each line gets the platform line separator, so the encoded result can differ between
			// Windows and Unix.
			while (line != null) {
				sb.append(line);
				sb.append(System.lineSeparator());
				line = br.readLine();
			}
			pem = sb.toString();
		} catch (IOException ex) {
			logError("Cannot read file from path: " + path, ex);
			return null;
		}

		// The pem text is turned into bytes with the platform default charset and then
		// Base64-encoded so it can travel in one header value.
		return new String(Base64.encode(pem.getBytes()), StandardCharsets.UTF_8);
	}

	/**
	 * Set if we use ssl or not.
	 *
	 * @param useSSL true to connect over https, false for http
	 */
	public void setUseSSL(boolean useSSL) {
		// Affects later URLs, client builds and setProxy calls, but not proxy properties already
		// set.
		this.useSSL = useSSL;
	}

	private static SSLContext buildSSLContext() {
		SSLContext sslCtx;
		try {
			sslCtx = SSLContext.getInstance("TLS");
			// The same classpath keystore supplies both the client key and the trusted
			// certificates; the null argument leaves the random source to the default.
			sslCtx.init(getKeyManagers(), getTrustManagers(), null);
		} catch (NoSuchAlgorithmException e) {
			throw new ClientException("Failed to load/create SSL Context", e);
		} catch (UnrecoverableKeyException | KeyStoreException e) {
			throw new ClientException("The key store has failed", e);
		} catch (IOException | CertificateException e) {
			throw new ClientException("Failed to load key store file", e);
		} catch (KeyManagementException e) {
			throw new ClientException("Failed to initialize SSL context", e);
		}
		return sslCtx;
	}

	private static void logError(String errMsg, Throwable t) {
		// Errors reach the log only when debug logging is on for this class.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.error(errMsg, t);
		}
	}

	private static KeyManager[] getKeyManagers() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableKeyException {
		char[] password = System.getProperty(KEYSTORE_PASSWORD_PROPERTY, DEFAULT_KEYSTORE_PASSWORD).toCharArray();
		// The key side always reads the store as JKS, while the trust side below uses the JVM
		// default type; both need the same password.
		KeyStore keyStore = KeyStore.getInstance("jks");
		keyStore.load(getKeyStoreAsStream(), password);
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagerFactory.init(keyStore, password);
		return keyManagerFactory.getKeyManagers();
	}

	private static TrustManager[] getTrustManagers() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
		char[] password = System.getProperty(KEYSTORE_PASSWORD_PROPERTY, DEFAULT_KEYSTORE_PASSWORD).toCharArray();
		// Each call opens a new stream on the keystore resource, because a stream is consumed by
		// one load.
		KeyStore keyStoreCA = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStoreCA.load(getKeyStoreAsStream(), password);
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
		trustManagerFactory.init(keyStoreCA);
		return trustManagerFactory.getTrustManagers();
	}

	private static InputStream getKeyStoreAsStream() {
		// A path-free resource name, so the store must sit at the root of the classpath.
		return BdiClientImpl.class.getClassLoader().getResourceAsStream("keystore");
	}
}

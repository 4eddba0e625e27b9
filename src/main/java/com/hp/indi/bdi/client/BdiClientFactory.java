package com.hp.indi.bdi.client;

/**
 * A factory used to create bdi client.
 */
public final class BdiClientFactory {

	/**
	 * Gets the bdi client instance.
	 *
	 * @param host The host to connect to.
	 * @param port The port to connect to.
	 * @return The bdi client instance.
	 */
	public static BdiClient getBdiClient(String host, int port) {
		// Each call returns a fresh client that defaults to https.
		return new BdiClientImpl(host, port);
	}
}

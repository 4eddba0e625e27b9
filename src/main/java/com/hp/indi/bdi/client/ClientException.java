/*
 * Unchecked exception carrying a message and, optionally, the underlying cause; as a
 * RuntimeException it needs no throws clause where the client is called.
 */
package com.hp.indi.bdi.client;

/**
 * Thrown when the bdi client fails to query bdi or to post data into it.
 */
public class ClientException extends RuntimeException {

	/**
	 * Creates a new ClientException.
	 *
	 * @param message The description of the failure.
	 */
	public ClientException(String message) {
		super(message);
	}

	/**
	 * Creates a new ClientException.
	 *
	 * @param message The description of the failure.
	 * @param cause   The failure that caused it.
	 */
	public ClientException(String message, Throwable cause) {
		super(message, cause);
	}
}

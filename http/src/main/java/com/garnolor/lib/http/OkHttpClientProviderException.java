/*
 * A checked exception raised when a client cannot be built; it carries the underlying cause.
 */
package com.garnolor.lib.http;

public class OkHttpClientProviderException extends Exception {

	public OkHttpClientProviderException(String message, Throwable cause) {
		super(message, cause);
	}

}

/*
 * Adds an HTTP Basic Authorization header built from a username and password. The instance method
 * reads fresh credentials from the supplier on every call, while the static form serves callers
 * that already hold credentials.
 */
package com.garnolor.lib.http.authenticator;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public class BasicAuthenticator extends HeaderAuthenticator implements RequestAuthenticator {

	public static final String BASIC_FORMAT = "Basic %s";

	private final Supplier<Credentials> credentialsSupplier;


	@Override
	public void populateHeaders(BiConsumer<String, String> headers) {
		populateHeaders(credentialsSupplier.get(), headers);
	}

	public static void populateHeaders(Credentials credentials, BiConsumer<String, String> headers) {
		// Joins the username and password with ':' and Base64-encodes the UTF-8 bytes. Example:
		// "user" and "p:w" give the Base64 of "user:p:w", which HttpHelpersTest decodes back.
		String encoded = Base64.getEncoder().encodeToString((credentials.getUsername() + ":" + credentials.getPassword()).getBytes(StandardCharsets.UTF_8));
		// HEADER_AUTHORIZATION is inherited from HeaderAuthenticator.
		headers.accept(HEADER_AUTHORIZATION, String.format(BasicAuthenticator.BASIC_FORMAT, encoded));
	}

	@Getter
	@AllArgsConstructor
	public static class Credentials {
		private final String username;
		private final String password;
	}

}

/*
 * Sets the Authorization header to "Internal-jwt " followed by a token. The token comes either
 * from a supplier that is read on every call or from a string passed in. Both paths share the
 * static method, which formats the value and hands it to the sink.
 */
package com.garnolor.lib.http.authenticator;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class InternalJwtAuthenticator extends HeaderAuthenticator implements RequestAuthenticator {

	public static final String INTERNAL_JWT_FORMAT = "Internal-jwt %s";

	private final Supplier<String> tokenSupplier;


	@Override
	public void populateHeaders(BiConsumer<String, String> headers) {
		populateHeaders(tokenSupplier.get(), headers);
	}

	public static void populateHeaders(String token, BiConsumer<String, String> headers) {
		String value = String.format(InternalJwtAuthenticator.INTERNAL_JWT_FORMAT, token);
		headers.accept(HEADER_AUTHORIZATION, value);
	}


}

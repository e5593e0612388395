/*
 * Contract for writing authentication headers into a name/value sink supplied by the caller, plus
 * the shared Authorization header name.
 */
package com.garnolor.lib.http.authenticator;

import java.util.function.BiConsumer;

public interface RequestAuthenticator {

	String HEADER_AUTHORIZATION = "Authorization";

	void populateHeaders(BiConsumer<String, String> headers);

}

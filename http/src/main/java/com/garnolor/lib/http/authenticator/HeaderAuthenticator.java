/*
 * Connects header-based credentials to OkHttp's Authenticator hook, which OkHttp calls when a
 * response demands authentication. If the failed request already carried an Authorization header,
 * it returns null and OkHttp does not retry. Otherwise it copies that request, adds the subclass's
 * headers and returns the copy for OkHttp to resend.
 */
package com.garnolor.lib.http.authenticator;

import java.util.function.BiConsumer;

import lombok.NoArgsConstructor;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@NoArgsConstructor
public abstract class HeaderAuthenticator implements Authenticator {
	@Nullable
	@Override
	public Request authenticate(@Nullable Route route, @NotNull Response response) {
		if (response.request().header(RequestAuthenticator.HEADER_AUTHORIZATION) != null) {
			return null; // Give up, we already have some Authorization header, don't know what to do while 401 returned
		}

		Request.Builder builder = response.request().newBuilder();
		populateHeaders(builder::addHeader);
		return builder.build();
	}

	public abstract void populateHeaders(BiConsumer<String, String> headers);

}

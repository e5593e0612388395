/*
 * Extends OkHttp's Request.Builder so that every chained call returns this subclass, which lets
 * authentication helpers be mixed into a fluent chain. Each with* method hands this::header to an
 * authenticator as the name/value sink, so the Authorization value it writes replaces any earlier
 * one instead of adding a second. The overrides only delegate to the superclass and return this.
 * The request is still produced by the inherited build().
 */
package com.garnolor.lib.http;

import com.garnolor.lib.http.authenticator.BasicAuthenticator;
import com.garnolor.lib.http.authenticator.BearerAuthenticator;
import com.garnolor.lib.http.authenticator.InternalJwtAuthenticator;
import com.garnolor.lib.http.authenticator.RequestAuthenticator;

import java.net.URL;

import okhttp3.CacheControl;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RequestBuilder extends Request.Builder {

	/**
	 * The authenticator decides which headers to emit, and each one goes through header(). So
	 * calling withAuthenticator and then withBearer leaves only the bearer value in Authorization.
	 */
	public RequestBuilder withAuthenticator(RequestAuthenticator authenticator) {
		authenticator.populateHeaders(this::header);
		return this;
	}

	/**
	 * Uses the static helper, so no authenticator instance is needed for a one-off request.
	 */
	public RequestBuilder withBasic(BasicAuthenticator.Credentials credentials) {
		BasicAuthenticator.populateHeaders(credentials, this::header);
		return this;
	}

	public RequestBuilder withBearer(String token) {
		BearerAuthenticator.populateHeaders(token, this::header);
		return this;
	}

	public RequestBuilder withInternalJwt(String token) {
		InternalJwtAuthenticator.populateHeaders(token, this::header);
		return this;
	}

	/**
	 * Every override below calls the superclass and then returns this. Without them, a call such
	 * as get() would return a plain Request.Builder, and the with* methods could not follow it in
	 * the chain.
	 */
	@NotNull
	@Override
	public RequestBuilder url(@NotNull URL url) {
		super.url(url);
		return this;
	}

	@NotNull
	@Override
	public RequestBuilder delete() {
		super.delete();
		return this;
	}

	@NotNull
	@Override
	public RequestBuilder addHeader(@NotNull String name, @NotNull String value) {
		super.addHeader(name, value);
		return this;
	}

	@NotNull
	@Override
	public RequestBuilder cacheControl(@NotNull CacheControl cacheControl) {
		super.cacheControl(cacheControl);
		return this;
	}

	@NotNull
	@Override
	public RequestBuilder delete(@Nullable RequestBody body) {
		super.delete(body);
		return this;
	}

	@NotNull
	@Override
	public RequestBuilder get() {
		super.get();
		return this;
	}

	@NotNull
	@Override
	public RequestBuilder head() {
		super.head();
		return this;
	}

	@NotNull
	@Override
	public RequestBuilder header(@NotNull String name, @NotNull String value) {
		super.header(name, value);
		return this;
	}

	@NotNull
	@Override
	public RequestBuilder headers(@NotNull Headers headers) {
		super.headers(headers);
		return this;
	}

	@NotNull
	@Override
	public RequestBuilder method(@NotNull String method, @Nullable RequestBody body) {
		super.method(method, body);
		return this;
	}

	@NotNull
	@Override
	public RequestBuilder patch(@NotNull RequestBody body) {
		super.patch(body);
		return this;
	}

	@NotNull
	@Override
	public RequestBuilder post(@NotNull RequestBody body) {
		super.post(body);
		return this;
	}

	@NotNull
	@Override
	public RequestBuilder put(@NotNull RequestBody body) {
		super.put(body);
		return this;
	}

	@NotNull
	@Override
	public RequestBuilder removeHeader(@NotNull String name) {
		super.removeHeader(name);
		return this;
	}

	@NotNull
	@Override
	public <T> RequestBuilder tag(@NotNull Class<? super T> type, @Nullable T tag) {
		super.tag(type, tag);
		return this;
	}

	@NotNull
	@Override
	public RequestBuilder tag(@Nullable Object tag) {
		super.tag(tag);
		return this;
	}

	@NotNull
	@Override
	public RequestBuilder url(@NotNull String url) {
		super.url(url);
		return this;
	}

	@NotNull
	@Override
	public RequestBuilder url(@NotNull HttpUrl url) {
		super.url(url);
		return this;
	}
}

/*
 * Adapts the token authentication base class to servlet requests. It hands the base class every
 * Authorization header value, parsed into a map by scheme, and decides whether it applies to a
 * request by asking the configured matcher.
 */
package com.garnolor.lib.authentication.servlet.provider;

import com.garnolor.lib.authentication.server.AuthenticationScheme;
import com.garnolor.lib.authentication.server.token.TokenAuthenticationProviderBase;
import com.garnolor.lib.authentication.server.token.TokenAuthenticator;
import com.garnolor.lib.authentication.server.util.AuthorizationHeadersParser;
import com.garnolor.lib.authentication.servlet.filter.AuthenticationStatusException;
import com.garnolor.lib.authentication.servlet.util.HttpRequestMatcher;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.NonNull;

/**
 * A convenience adapter for {@link TokenAuthenticator} to be used with
 * an API of {@link HttpServletRequest}.
 */
public class HttpTokenAuthenticationProvider extends TokenAuthenticationProviderBase<HttpServletRequest> {
	private final HttpRequestMatcher allowedRequestsMatcher;

	public HttpTokenAuthenticationProvider(@NonNull TokenAuthenticator tokenAuthenticator,
	                                       @NonNull HttpRequestMatcher allowedRequestsMatcher) {
		super(tokenAuthenticator);
		this.allowedRequestsMatcher = allowedRequestsMatcher;
	}

	@Override
	protected Map<AuthenticationScheme, String> getAuthorizationHeaders(HttpServletRequest request) {
		try {
			// getHeaders returns every Authorization header on the request, so the parser sees all
			// of them. A parse failure becomes a 400 through AuthenticationStatusException, which
			// the filter sends with sendError.
			return AuthorizationHeadersParser.parse(request.getHeaders("Authorization").asIterator());
		} catch (IllegalArgumentException e) {
			throw new AuthenticationStatusException(HttpServletResponse.SC_BAD_REQUEST, e);
		}
	}

	@Override
	public boolean isApplicable(HttpServletRequest request) {
		// The matcher's verdict is returned unchanged.
		return allowedRequestsMatcher.match(request);
	}

}

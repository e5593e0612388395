/*
 * An immutable settings holder that OkHttpClientProviderImpl.provide reads. It carries a client
 * name, an optional logging-context supplier, optional timeouts and optional TLS settings, each
 * object built through Lombok's generated builders.
 */
package com.garnolor.lib.http;

import com.garnolor.lib.logging.context.LoggingContext;

import java.util.function.Supplier;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class OkHttpClientConfig {

	private final String name;
	private final Supplier<LoggingContext> contextSupplier;
	private final Properties properties;
	private final TlsConfig tlsConfig;

	@Getter
	@Builder
	public static class Properties {
		/**
		 * provide applies these values as milliseconds; a null value leaves OkHttp's default in
		 * place.
		 */
		private final Integer connectTimeout;
		private final Integer readTimeout;
		private final Integer writeTimeout;
	}

	@Getter
	@Builder
	public static class TlsConfig {
		/**
		 * provide turns TLS on only for Boolean.TRUE; null counts as off.
		 */
		private final Boolean on;
		private final Boolean trustAll;
		private final String protocol;
		private final String trustStore;
		private final String trustStorePassword;
		private final String trustStoreType;
	}

}

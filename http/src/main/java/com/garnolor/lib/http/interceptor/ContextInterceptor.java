/*
 * OkHttp interceptor that reads the current logging context for each request. When the context has
 * a correlation ID, it copies the ID and the serialized context properties into request headers
 * before passing the request on. Without an ID the request is sent unchanged, and the properties
 * are dropped too.
 */
package com.garnolor.lib.http.interceptor;

import com.garnolor.lib.logging.context.LoggingContext;
import com.garnolor.lib.logging.context.LoggingContextSerialization;

import java.io.IOException;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

/**
 * Propagates LoggingContext.correlationId and LoggingContext.properties to HTTP requests.
 */
@AllArgsConstructor
public class ContextInterceptor implements Interceptor {

	private final Supplier<LoggingContext> contextSupplier;

	@NotNull
	@Override
	public Response intercept(@NotNull Chain chain) throws IOException {
		LoggingContext context = contextSupplier.get();
		String correlationId = context.getCorrelationId();
		// Avoid 'null' correlation ID
		if (correlationId != null) {
			Request request = chain.request();
			// header() replaces any value the request already had for these names, so the
			// context's values take precedence.
			Request newRequest = request.newBuilder()
					.header(LoggingContextSerialization.CORRELATION_ID_HEADER_NAME, correlationId)
					.header(LoggingContextSerialization.CONTEXT_PROPERTIES_HEADER_NAME, LoggingContextSerialization.toHeaderValue(context.getProperties()))
					.build();
			return chain.proceed(newRequest);
		}
		return chain.proceed(chain.request());
	}

}

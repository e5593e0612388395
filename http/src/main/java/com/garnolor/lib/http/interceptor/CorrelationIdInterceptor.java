/*
 * OkHttp interceptor that asks an injected supplier for a correlation id on every call. When the
 * id is non-null, it forwards a rebuilt request carrying that header; otherwise the original
 * request proceeds unchanged.
 */
package com.garnolor.lib.http.interceptor;

import java.io.IOException;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

/**
 * Add the 'X-Correlation-Id' header to each request when a correlation id is available.
 */
@AllArgsConstructor
public class CorrelationIdInterceptor implements Interceptor {
    public static final String CORRELATION_ID_HEADER = "X-Correlation-Id";

    private final Supplier<String> correlationIdSupplier;

    @NotNull
    @Override
    public Response intercept(@NotNull final Chain chain) throws IOException {
        // Queried once per request, so the id can differ between calls.
        final String correlationId = correlationIdSupplier.get();

        if (correlationId != null) {
            final Request request = chain.request();
            // header() replaces any existing value rather than adding a second one.
            final Request newRequest = request.newBuilder()
                    .header(CORRELATION_ID_HEADER, correlationId)
                    .build();
            return chain.proceed(newRequest);
        } else {
            // Only null skips the header; an empty string is still sent.
            return chain.proceed(chain.request());
        }
    }
}

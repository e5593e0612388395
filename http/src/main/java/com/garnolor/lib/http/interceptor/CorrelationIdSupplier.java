package com.garnolor.lib.http.interceptor;

import java.util.function.Supplier;

/**
 * Supplier that can be injected into {@link CorrelationIdInterceptor}
 */
public interface CorrelationIdSupplier extends Supplier<String> {
}

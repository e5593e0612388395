/*
 * Named supplier type for the logging context; any instance can be passed to ContextInterceptor's
 * constructor.
 */
package com.garnolor.lib.http.interceptor;

import com.garnolor.lib.logging.context.LoggingContext;

import java.util.function.Supplier;

public interface ContextSupplier extends Supplier<LoggingContext> {
}

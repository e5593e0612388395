/*
 * Fluent key-value parameter adders, one taking the value eagerly, one via Supplier.
 */
package com.garnolor.lib.logging.semanticlogger.core.api;

import java.util.function.Supplier;

public interface LogMessageParameterExtension<T> {
    T param(String key, Object value);

    T param(String key, Supplier<Object> value);
}

/*
 * A named log parameter whose value is computed only when getValue is called, by calling the
 * supplier again on each call. A null name becomes "unknown", and a null supplier gives a null
 * value. The template is the name followed by a placeholder for that value.
 */
package com.garnolor.lib.logging.semanticlogger.core.common.parameter;

import java.util.function.Supplier;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class LazyParameter implements LogMessageParameter {
    @Getter
    private final String name;

    @Getter
    private final Supplier<Object> valueSupplier;

    public LazyParameter(String name, Supplier<Object> valueSupplier) {
        this.name = name == null ? "unknown" : name;
        this.valueSupplier = valueSupplier;
    }

    @Override
    public String getUnformattedMessage() {
        return name + "={}";
    }

    @Override
    public Object getValue() {
        return valueSupplier == null ? null : valueSupplier.get();
    }
}

/*
 * A named log parameter that holds a fixed value. A null name is replaced by "unknown", and the
 * template is the name followed by "={}" so the value fills the placeholder.
 */
package com.garnolor.lib.logging.semanticlogger.core.common.parameter;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public class SimpleParameter implements LogMessageParameter {
    private final String name;

    private final Object value;

    public SimpleParameter(String name, Object value) {
        this.name = name == null ? "unknown" : name;
        this.value = value;
    }

    @Override
    public String getUnformattedMessage() {
        return name + "={}";
    }
}

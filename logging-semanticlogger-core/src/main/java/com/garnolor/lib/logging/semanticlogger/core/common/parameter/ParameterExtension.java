/*
 * Collects name/value parameters in the order they are added and turns them into a template and a
 * matching list of values. Both public adders wrap their arguments and pass them to the private
 * param, which appends and returns this so calls can chain. getUnformattedMessage and
 * getParameters read the same list, so the n-th template slot matches the n-th parameter.
 */
package com.garnolor.lib.logging.semanticlogger.core.common.parameter;

import static com.garnolor.lib.logging.semanticlogger.core.common.parameter.ParameterConstants.SEPARATOR;

import com.garnolor.lib.logging.semanticlogger.core.api.LogMessageParameterExtension;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class ParameterExtension implements LogMessageParameterExtension<ParameterExtension> {
    private final List<LogMessageParameter> parameters = new LinkedList<>();

    @Override
    public ParameterExtension param(String name, Object value) {
        return param(new SimpleParameter(name, value));
    }

    @Override
    public ParameterExtension param(String name, Supplier<Object> valueSupplier) {
        return param(new LazyParameter(name, valueSupplier));
    }

    /**
     * Shared by both public adders, so every parameter lands in the one list in call order.
     */
    private ParameterExtension param(LogMessageParameter parameter) {
        parameters.add(parameter);
        return this;
    }

    /**
     * An empty list yields an empty string; two parameters yield their templates joined by ", ".
     */
    public String getUnformattedMessage() {
        return parameters.stream()
                .map(LogMessageParameter::getUnformattedMessage)
                .collect(Collectors.joining(SEPARATOR));
    }

    /**
     * Returns a read-only view, so parameters added afterwards still show up through it.
     */
    public List<LogMessageParameter> getParameters() {
        return Collections.unmodifiableList(parameters);
    }
}

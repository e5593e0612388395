/*
 * Names a log value taken from a task's result. getValue applies the transformer to the given
 * result, or returns null when no transformer was given, and a null name becomes "unknown". For
 * example, with the identity function r -> r and a result of 42, the template "result={}" renders
 * as result=42.
 */
package com.garnolor.lib.logging.semanticlogger.core.common.parameter.task;

import java.util.function.Function;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class ResultParameter<R> {
    @Getter
    private final String name;

    private final Function<R, Object> resultTransformer;

    public ResultParameter(String name, Function<R, Object> resultTransformer) {
        this.name = name == null ? "unknown" : name;
        this.resultTransformer = resultTransformer;
    }

    public String getUnformattedMessage() {
        return name + "={}";
    }

    public Object getValue(R result) {
        return resultTransformer == null ? null : resultTransformer.apply(result);
    }
}

/*
 * Represents an event log entry holding one SimpleParameter under the key eventId. A null event id
 * is replaced by the UNKNOWN placeholder, so the parameter is always built with a value.
 */
package com.garnolor.lib.logging.semanticlogger.core.common.message;

import static com.garnolor.lib.logging.semanticlogger.core.common.Constants.UNKNOWN;

import com.garnolor.lib.logging.semanticlogger.core.common.parameter.LogMessageParameter;
import com.garnolor.lib.logging.semanticlogger.core.common.parameter.SimpleParameter;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class EventMessage implements LogMessage {
    private static final String EVENT_ID = "eventId";

    private final SimpleParameter eventId;

    public EventMessage(String eventId) {
        // For example, new EventMessage(null) stores the eventId parameter with value unknown.
        this.eventId = new SimpleParameter(EVENT_ID, eventId == null ? UNKNOWN : eventId);
    }

    @Override
    public String getUnformattedMessage() {
        return this.eventId.getUnformattedMessage();
    }

    @Override
    public List<LogMessageParameter> getParamValues() {
        // Returns a new single-element list on each call, so callers can modify it freely.
        List<LogMessageParameter> parameters = new ArrayList<>();
        parameters.add(eventId);
        return parameters;
    }
}

/*
 * Represents an action log entry made of an action id and a status, each wrapped as a
 * SimpleParameter under the keys actionId and status. Null inputs become the UNKNOWN placeholder,
 * so both parameters are always built with a non-null value.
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
public class ActionMessage implements LogMessage {
    private static final String PARAM_ACTION_ID = "actionId";
    private static final String PARAM_STATUS = "status";

    private final SimpleParameter actionId;
    private final SimpleParameter status;

    public ActionMessage(String actionId, String status) {
        this.actionId = new SimpleParameter(PARAM_ACTION_ID, actionId == null ? UNKNOWN : actionId);
        this.status = new SimpleParameter(PARAM_STATUS, status == null ? UNKNOWN : status);
    }

    @Override
    public String getUnformattedMessage() {
        // Joins the two parameters' unformatted text with a single space, action id first, then
        // status.
        return actionId.getUnformattedMessage() + " " + status.getUnformattedMessage();
    }

    @Override
    public List<LogMessageParameter> getParamValues() {
        // Builds a fresh list on every call holding action id then status, so callers can change
        // it without touching this message.
        List<LogMessageParameter> parameters = new ArrayList<>();
        parameters.add(this.actionId);
        parameters.add(this.status);
        return parameters;
    }
}

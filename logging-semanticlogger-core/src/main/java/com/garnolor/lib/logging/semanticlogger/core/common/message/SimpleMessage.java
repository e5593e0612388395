/*
 * Represents a plain log entry holding one SimpleParameter under the key messageId. A null id
 * becomes the UNKNOWN placeholder, so the parameter is always built with a value.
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
public class SimpleMessage implements LogMessage {
    private static final String MESSAGE_ID = "messageId";
    private final SimpleParameter messageId;

    public SimpleMessage(String messageId) {
        // For example, new SimpleMessage(null) stores the messageId parameter with value unknown.
        this.messageId = new SimpleParameter(MESSAGE_ID, messageId == null ? UNKNOWN : messageId);
    }

    @Override
    public String getUnformattedMessage() {
        return messageId.getUnformattedMessage();
    }

    @Override
    public List<LogMessageParameter> getParamValues() {
        // Creates a new single-element list on every call, so caller changes never reach this
        // message.
        List<LogMessageParameter> parameters = new ArrayList<>();
        parameters.add(this.messageId);
        return parameters;
    }
}

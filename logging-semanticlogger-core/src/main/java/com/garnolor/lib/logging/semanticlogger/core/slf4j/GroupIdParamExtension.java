package com.garnolor.lib.logging.semanticlogger.core.slf4j;

import java.util.Optional;

/**
 * Extension for adding `groupId` to logged messages
 */
public class GroupIdParamExtension {
    /**
     * The key appears in front of the placeholder in the log text. It also names the structured
     * argument built from this parameter.
     */
    private static final String GROUP_ID_PARAM_NAME = "groupId";

    private final MdcAccessor mdcAccessor;

    public GroupIdParamExtension(MdcAccessor mdcAccessor) {
        this.mdcAccessor = mdcAccessor;
    }

    /**
     * Returns block of text which we can add to the log message (unformatted).
     * <br>
     *     For example "groupId={}"
     * @return Block of text for unformatted log message.
     */
    public String getUnformattedMessage() {
        // The "{}" must be paired with the value from getParamValue. Adding the text without the
        // parameter would leave a placeholder with no argument.
        return GROUP_ID_PARAM_NAME + "={}";
    }

    /**
     * Return `groupId` parameter from MDC which will be added to the log message parameters.
     * @return Optional of parameter from MDC
     */
    public Optional<Slf4jMessageParameter> getParamValue() {
        // This is empty when the MDC holds no group id. Callers then leave out both the text and
        // the parameter.
        return mdcAccessor.getGroupIdFromMDC()
                .map(it -> new Slf4jMessageParameter(GROUP_ID_PARAM_NAME, it, Slf4jMessageParameter.Type.RUNTIME));
    }
}

/*
 * Keeps a stack of group ids in one MDC entry as a comma-joined string, newest last.
 * addGroupIdToMDC pushes an id, removeLastGroupIdFromMDC pops one, and the two getters read the
 * entry without changing it. All access goes through the MDC wrapper, so the stack lives in the
 * current thread's MDC and each push is expected to be paired with a pop.
 */
package com.garnolor.lib.logging.semanticlogger.core.slf4j;

import java.util.Optional;

import lombok.AllArgsConstructor;

/**
 * Accessor to `MDC` (Mapped Diagnostic Context) related to this library.
 */
@AllArgsConstructor
public class MdcAccessor {
    static final String MDC_PREFIX = "semantic.";
    static final String MDC_GROUP_ID_KEY_NAME = MDC_PREFIX + "groupId";
    static final String MDC_GROUP_ID_DELIMITER = ",";

    private final MDC mdc;

    public static MdcAccessor create() {
        return new MdcAccessor(new MDC());
    }

    public void addGroupIdToMDC(String id) {
        String groupIds = mdc.get(MDC_GROUP_ID_KEY_NAME);
        // A missing or empty entry starts a new stack; otherwise the id is appended, so "a,b" plus
        // "c" becomes "a,b,c".
        if (groupIds != null && !groupIds.isEmpty()) {
            groupIds = groupIds + MDC_GROUP_ID_DELIMITER + id;
        } else {
            groupIds = id;
        }

        mdc.put(MDC_GROUP_ID_KEY_NAME, groupIds);
    }

    public void removeLastGroupIdFromMDC() {
        String groupIds = mdc.get(MDC_GROUP_ID_KEY_NAME);
        if (groupIds != null) {
            int separatorIndex = groupIds.lastIndexOf(MDC_GROUP_ID_DELIMITER);
            // Cutting at the last comma pops one id, so "a,b,c" becomes "a,b"; with no comma only
            // one id remains, and the entry is removed rather than left empty.
            if (separatorIndex > -1) {
                groupIds = groupIds.substring(0, separatorIndex);
                mdc.put(MDC_GROUP_ID_KEY_NAME, groupIds);
            } else {
                mdc.remove(MDC_GROUP_ID_KEY_NAME);
            }
        }
    }

    public Optional<String> getLastGroupIdFromMDC() {
        String groupIds = mdc.get(MDC_GROUP_ID_KEY_NAME);
        if (groupIds != null && !groupIds.isEmpty()) {
            int separatorIndex = groupIds.lastIndexOf(MDC_GROUP_ID_DELIMITER);
            if (separatorIndex > -1) {
                return Optional.of(groupIds.substring(separatorIndex + 1));
            }

            return Optional.of(groupIds);
        }

        return Optional.empty();
    }

    public Optional<String> getGroupIdFromMDC() {
        String groupIds = mdc.get(MDC_GROUP_ID_KEY_NAME);
        if (groupIds != null && !groupIds.isEmpty()) {
            int separatorIndex = groupIds.lastIndexOf(MDC_GROUP_ID_DELIMITER);
            if (separatorIndex > -1) {
                // With more than one id, the older ids go in parentheses before the newest:
                // "a,b,c" yields "(a,b)=>c".
                return Optional.of("("
                        + groupIds.substring(0, separatorIndex)
                        + ")=>"
                        + groupIds.substring(separatorIndex + 1));
            }

            return Optional.of(groupIds);
        }

        return Optional.empty();
    }
}

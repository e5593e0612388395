package com.garnolor.lib.authentication.servlet.util;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;

/**
 * This class is used to help with identity role checks.
 */
public class RoleChecker implements BiPredicate<String, Set<String>> {

    private final Map<String, Set<String>> allowedRoles;
    private final boolean defaultAllow;

    /**
     * Basic constructor for role checker class.
     *
     * @param allowedRoles keys are lower case context paths of endpoints and value
     *                     is a set of all allowed roles for accessing that endpoint
     * @param defaultAllow if set to true the endpoints that are not present in the
     *                     map of allowed roles will be considered as allowed for any
     *                     role
     */
    public RoleChecker(Map<String, Set<String>> allowedRoles, boolean defaultAllow) {
        this.allowedRoles = allowedRoles;
        this.defaultAllow = defaultAllow;
    }

    @Override
    public boolean test(String contextPath, Set<String> roles) {
        // Only the path is lower-cased, so map keys must already be lower case; roles are compared
        // exactly. A listed path with an empty role set denies everyone, whatever defaultAllow is.
        // A null path throws.
        return Optional.ofNullable(allowedRoles.get(contextPath.toLowerCase()))
                .map(it -> it.stream().anyMatch(roles::contains))
                .orElse(defaultAllow);

    }
}

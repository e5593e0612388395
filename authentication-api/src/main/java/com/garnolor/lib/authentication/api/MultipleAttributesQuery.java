package com.garnolor.lib.authentication.api;

import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Value;

/**
 * Users matching all given fields and, for every attribute key, at least one of its values.
 */
@Value
@Builder
public class MultipleAttributesQuery {

    String username;
    String firstName;
    String lastName;
    String email;
    /**
     * Example: {dept: {a, b}} matches users whose dept is a or b.
     */
    Map<String, Set<String>> attributes;
}

/*
 * Makes short random correlation IDs from the tail of a random UUID string.
 */
package com.garnolor.lib.logging.context;

import java.util.UUID;

public class UUIDCorrelationIdGenerator {

    public static final UUIDCorrelationIdGenerator INSTANCE = new UUIDCorrelationIdGenerator();

    public String generateId() {
        // using last 6 characters from the UUID
        return UUID.randomUUID().toString().substring(30);
    }

    public String generateInternalId() {
        // Replaces the first of the six characters with "i", so internal IDs stay six long.
        return "i" + generateId().substring(1);
    }

}

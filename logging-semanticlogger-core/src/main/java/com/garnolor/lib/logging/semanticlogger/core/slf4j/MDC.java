package com.garnolor.lib.logging.semanticlogger.core.slf4j;

/**
 * Thin wrapper for MDC. It allows for easy mocking in tests.
 */
class MDC {
    /**
     * Every call acts on the current thread's slf4j MDC, so instances share no separate state.
     */
    void remove(String name) {
        org.slf4j.MDC.remove(name);
    }

    void put(String name, String value) {
        org.slf4j.MDC.put(name, value);
    }

    String get(String name) {
        return org.slf4j.MDC.get(name);
    }
}

package com.garnolor.lib.authclient.core;

import java.util.Map;

/**
 * Lookups return only string maps; the store has no getter for a single value.
 */
public interface IKeyValueStore {

    /** Get the value associated with the given key, as a map of values. */
    Map<String, String> getValueAsMap(String key);
}

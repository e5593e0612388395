/*
 * Makes a fresh observer for each wrapper; getId is the registry key, and duplicates are rejected.
 */
package com.garnolor.lib.threadutil.contextaware;

public interface ThreadObserverSupplier {
    ThreadObserver createThreadObserver();

    long getId();
}

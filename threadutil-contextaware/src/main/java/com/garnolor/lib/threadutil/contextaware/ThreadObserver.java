/*
 * Hooks that receive the wrapped callback at construction, and before and after it runs.
 */
package com.garnolor.lib.threadutil.contextaware;

public interface ThreadObserver {
    void init(Object callback);

    void beforeProceed(Object callback);

    void afterProceed(Object callback);
}

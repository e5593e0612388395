/*
 * Carries the MDC of one thread into code run on another. Each new observer snapshots the MDC in
 * init, installs that snapshot in beforeProceed and clears the MDC in afterProceed.
 */
package com.garnolor.lib.logging.semanticlogger.core.slf4j;

import com.garnolor.lib.threadutil.contextaware.ThreadObserver;
import com.garnolor.lib.threadutil.contextaware.ThreadObserverSupplier;

import java.util.Map;

/**
 * {@link ThreadObserver} which hold and transfer MDC to other threads.
 */
public class MdcThreadObserver implements ThreadObserverSupplier {

    private static final long serialVersionUID = 4534953630770033806L;

    @Override
    public ThreadObserver createThreadObserver() {
        return new ThreadObserver() {
            private Map<String, String> mdcContextMap;

            @Override
            public void init(Object delegate) {
                mdcContextMap = org.slf4j.MDC.getCopyOfContextMap();
            }

            @Override
            public void beforeProceed(Object delegate) {
                // A null snapshot leaves the running thread's MDC as it is.
                if (mdcContextMap != null) {
                    org.slf4j.MDC.setContextMap(mdcContextMap);
                }
            }

            @Override
            public void afterProceed(Object delegate) {
                org.slf4j.MDC.clear();
            }
        };
    }

    /**
     * Returns the serialVersionUID constant as this supplier's id.
     */
    @Override
    public long getId() {
        return serialVersionUID;
    }
}

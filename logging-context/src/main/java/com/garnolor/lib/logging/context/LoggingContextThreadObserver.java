/*
 * Supplies observers that hand the LoggingContext of the thread calling init to the thread calling
 * beforeProceed, and clear that thread's context in afterProceed. init must come before
 * beforeProceed, since the held context is null until then.
 */
package com.garnolor.lib.logging.context;

import com.garnolor.lib.threadutil.contextaware.ThreadObserver;
import com.garnolor.lib.threadutil.contextaware.ThreadObserverSupplier;

import java.io.Serializable;

public class LoggingContextThreadObserver implements ThreadObserverSupplier, Serializable {

    private static final long serialVersionUID = 2729717644616191284L;

    @Override
    public ThreadObserver createThreadObserver() {
        return new ThreadObserver() {

            private LoggingContext loggingContext;

            @Override
            public void init(Object originalCallable) {
                // Holds a reference rather than a snapshot, so changes made before beforeProceed
                // are still copied.
                loggingContext = LoggingContext.getCurrentContext();
            }

            @Override
            public void beforeProceed(Object originalCallable) {
                LoggingContext.getCurrentContext().copy(loggingContext);
                // Copies first, then gives tasks without a correlation ID an internal ID starting
                // with "i".
                if (loggingContext.getCorrelationId() == null) {
                    /* use particular correlation id for such threads */
                    LoggingContext.getCurrentContext().setCorrelationId(UUIDCorrelationIdGenerator.INSTANCE.generateInternalId());
                }
            }

            @Override
            public void afterProceed(Object originalCallable) {
                LoggingContext.clear();
            }
        };
    }

    @Override
    public long getId() {
        // The serial version UID doubles as this supplier's identifier.
        return LoggingContextThreadObserver.serialVersionUID;
    }
}

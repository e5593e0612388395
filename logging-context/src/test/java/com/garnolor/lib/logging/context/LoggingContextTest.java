/*
 * Checks the thread-bound LoggingContext: its values are mirrored into SLF4J's MDC and removed
 * again. LoggingContextSerialization must rebuild a context from a correlation ID and a properties
 * header. The context-aware task wrappers must hand the caller's context to an executor thread
 * without letting the task change the caller's copy. clear runs after each test because the
 * context lives on the test thread and would otherwise carry into the next test.
 */
package com.garnolor.lib.logging.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.lib.threadutil.contextaware.AppContextAwareCallable;
import com.garnolor.lib.threadutil.contextaware.AppContextAwareRunnable;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

class LoggingContextTest {

    @AfterEach
    void clear() {
        LoggingContext.clear();
    }

    @Test
    void contextIsMirroredToMdcAndCleared() {
        LoggingContext context = LoggingContext.getCurrentContext();
        // The setters write through to MDC at once, as the MDC.get checks below show.
        context.setCorrelationId("abc123");
        context.setAuthenticatedUser("alice");
        context.setProperty("tenant", "t1");
        assertEquals("abc123", MDC.get(LoggingContext.CORRELATION_ID_MDC_KEY));
        assertEquals("alice", MDC.get(LoggingContext.AUTHENTICATED_USER_MDC_KEY));
        // Setting a property to null removes it, and a null user removes that MDC entry.
        context.setProperty("tenant", null);
        assertNull(context.getProperty("tenant"));
        context.setAuthenticatedUser(null);
        assertNull(MDC.get(LoggingContext.AUTHENTICATED_USER_MDC_KEY));

        // clear empties both the context and the MDC.
        LoggingContext.clear();
        assertTrue(LoggingContext.getCurrentContext().isEmpty());
        assertNull(MDC.get(LoggingContext.CORRELATION_ID_MDC_KEY));
    }

    @Test
    void headerValuesRoundTripIntoTheContext() {
        // The non-ASCII value checks that the header encoding keeps characters beyond ASCII across
        // the round trip.
        String header = LoggingContextSerialization.toHeaderValue(Map.of("tenant", "t1", "lang", "čeština"));
        // setupContext returns the correlation ID it installed; a given ID is used as it is.
        String id = LoggingContextSerialization.setupContext(() -> "given", () -> header);
        assertEquals("given", id);
        assertEquals(Map.of("tenant", "t1", "lang", "čeština"), LoggingContext.getCurrentContext().getProperties());

        // A blank ID counts as missing, so a new 6-character ID is generated and put into MDC. A
        // null header leaves the properties empty.
        String generated = LoggingContextSerialization.setupContext(() -> " ", () -> null);
        assertEquals(6, generated.length());
        assertEquals(generated, MDC.get(LoggingContext.CORRELATION_ID_MDC_KEY));
        assertTrue(LoggingContext.getCurrentContext().getProperties().isEmpty());

        // A header value outside the Base64 alphabet fails with IllegalArgumentException. The
        // second malformed value only has to raise some RuntimeException.
        assertThrows(IllegalArgumentException.class, () -> LoggingContextSerialization.setupContext(() -> "x", () -> "%%%"));
        assertThrows(RuntimeException.class, () -> LoggingContextSerialization.setupContext(() -> "x", () -> "bm90IGpzb24="));
    }

    @Test
    void wrappedTasksCarryTheCallersContextToAnotherThread() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            LoggingContext.getCurrentContext().setCorrelationId("caller");
            LoggingContext.getCurrentContext().setProperty("tenant", "t1");
            AtomicReference<String> seen = new AtomicReference<>();
            // On the worker thread the runnable sees the caller's correlation ID in MDC and the
            // caller's tenant property.
            executor.submit(new AppContextAwareRunnable(() -> {
                seen.set(MDC.get(LoggingContext.CORRELATION_ID_MDC_KEY) + "/" + LoggingContext.getCurrentContext().getProperty("tenant"));
                LoggingContext.getCurrentContext().setProperty("tenant", "changed by the task");
            })).get();
            assertEquals("caller/t1", seen.get());
            // The task's change stays on the worker thread, so the caller still sees t1.
            assertEquals("t1", LoggingContext.getCurrentContext().getProperty("tenant"));
            // An unwrapped task on the same worker sees no correlation ID, so the wrapper does not
            // leave its context on the thread afterwards.
            assertNull(executor.submit(() -> LoggingContext.getCurrentContext().getCorrelationId()).get());

            LoggingContext.clear();
            // With the caller's context cleared, the wrapped callable gets an ID of "i" plus five
            // characters, so a new internal ID is generated when there is none to carry over.
            String internal = executor.submit(new AppContextAwareCallable<>(() -> LoggingContext.getCurrentContext().getCorrelationId())).get();
            assertTrue(internal.matches("i.{5}"), internal);
        } finally {
            executor.shutdown();
        }
    }
}

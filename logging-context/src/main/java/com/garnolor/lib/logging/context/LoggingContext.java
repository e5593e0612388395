/*
 * Keeps one logging context per thread, holding a correlation ID, an authenticated user and string
 * properties. Setting the ID or user mirrors it into the SLF4J MDC under fixed keys, and clear()
 * drops both the thread-local context and those MDC entries. Loading the class registers an
 * observer that carries the context into tasks run on other threads.
 */
package com.garnolor.lib.logging.context;

import com.garnolor.lib.threadutil.contextaware.AppContextAwareRegistry;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.MDC;

@Getter
public class LoggingContext {

    public static final String CORRELATION_ID_MDC_KEY = "correlationId";
    public static final String AUTHENTICATED_USER_MDC_KEY = "authenticatedUser";

    static {
        // Runs once, on first use of the class, so the observer is registered only after some code
        // touches LoggingContext.
        AppContextAwareRegistry.addObserver(new LoggingContextThreadObserver());
    }

    /**
     * Each thread lazily gets a fresh instance; after clear() the next getCurrentContext call
     * creates a new one.
     */
    private static final ThreadLocal<LoggingContext> CURRENT_CONTEXT = ThreadLocal.withInitial(LoggingContext::new);

    public static LoggingContext getCurrentContext() {
        return CURRENT_CONTEXT.get();
    }

    private String correlationId;

    private String authenticatedUser;

    @NotNull
    @Setter
    private Map<@NotNull String, @NotNull String> properties = new HashMap<>();

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
        if (correlationId == null) {
            MDC.remove(CORRELATION_ID_MDC_KEY);
        } else {
            MDC.put(CORRELATION_ID_MDC_KEY, correlationId);
        }
    }

    public void setAuthenticatedUser(String authenticatedUser) {
        this.authenticatedUser = authenticatedUser;
        if (authenticatedUser == null) {
            MDC.remove(AUTHENTICATED_USER_MDC_KEY);
        } else {
            MDC.put(AUTHENTICATED_USER_MDC_KEY, authenticatedUser);
        }
    }

    @Nullable
    public String getProperty(@NotNull String name) {
        return properties.get(name);
    }

    public void setProperty(@NotNull String name, @Nullable String value) {
        if (value == null) {
            removeProperty(name);
        } else {
            properties.put(name, value);
        }
    }

    public void removeProperty(@NotNull String name) {
        properties.remove(name);
    }

    public boolean isEmpty() {
        // Properties are ignored, so a context holding only properties still counts as empty.
        return correlationId == null && authenticatedUser == null;
    }

    public static void clear() {
        // Removing the thread-local leaves the MDC untouched, hence the separate removals.
        CURRENT_CONTEXT.remove();

        MDC.remove(CORRELATION_ID_MDC_KEY);
        MDC.remove(AUTHENTICATED_USER_MDC_KEY);
    }

    public void copy(LoggingContext other) {
        this.setCorrelationId(other.getCorrelationId());
        this.setAuthenticatedUser(other.getAuthenticatedUser());
        // The map is copied so later property changes on either context do not reach the other.
        this.setProperties(new HashMap<>(other.getProperties()));
    }
}

/*
 * Creates SemanticLogger instances backed by Slf4jSemanticLogger, keyed by a logger name, or by a
 * class's fully qualified name.
 */
package com.garnolor.lib.logging.semanticlogger.core.api;

import com.garnolor.lib.logging.semanticlogger.core.slf4j.MdcThreadObserver;
import com.garnolor.lib.logging.semanticlogger.core.slf4j.Slf4jSemanticLogger;
import com.garnolor.lib.threadutil.contextaware.AppContextAwareRegistry;

import lombok.experimental.UtilityClass;

@UtilityClass
public class SemanticLoggerFactory {
    static {
        // Runs during class initialization, which happens before any getLogger call, so the MDC
        // observer is registered first.
        AppContextAwareRegistry.addObserver(new MdcThreadObserver());
    }

    public static SemanticLogger getLogger(String name) {
        return Slf4jSemanticLogger.create(name);
    }

    public static SemanticLogger getLogger(Class<?> clazz) {
        return getLogger(clazz.getName());
    }
}

package com.garnolor.lib.example.logging;

import com.garnolor.lib.logging.context.LoggingContext;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

/** Turns on @Async/@Scheduled; each scheduled run logs the correlation id threadutil-contextaware-spring gives it. */
@Configuration
@EnableAsync
@EnableScheduling
public class ScheduledLogging {

    private static final SemanticLogger logger = SemanticLoggerFactory.getLogger(ScheduledLogging.class);

    static {
        // loads LoggingContext, whose static block registers its thread observer, before the first run is wrapped
        LoggingContext.clear();
    }

    /**
     * fixedDelay counts 10 s from the end of the previous run, so runs never overlap.
     */
    @Scheduled(fixedDelay = 10000)
    public void tick() {
        // Read on the scheduler thread, from whatever context that run was given.
        logger.eventId("scheduled_tick").param("correlationId", LoggingContext.getCurrentContext().getCorrelationId()).info();
    }
}

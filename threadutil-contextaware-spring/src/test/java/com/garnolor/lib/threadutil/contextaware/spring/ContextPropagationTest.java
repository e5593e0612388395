/*
 * A Spring Boot context is started from the nested Worker configuration with auto-configuration,
 * async and scheduling switched on. The test checks that an @Async call returns the correlation id
 * set on the calling thread. It also checks that two scheduled runs, which have no caller, each
 * see a generated id of the form "i" plus five word characters, and that the two ids differ.
 * SCHEDULED_IDS passes values from the scheduler thread to the test thread.
 */
package com.garnolor.lib.threadutil.contextaware.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.lib.logging.context.LoggingContext;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

/** L8: the configurations registered by spring.factories carry the logging context into @Async and @Scheduled work. */
@SpringBootTest(classes = ContextPropagationTest.Worker.class)
class ContextPropagationTest {

    /**
     * Static so the Spring-created Worker and the test share it; a blocking queue lets the test
     * wait for scheduler output with a timeout.
     */
    static final BlockingQueue<String> SCHEDULED_IDS = new LinkedBlockingQueue<>();

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableAsync
    @EnableScheduling
    static class Worker {
        @Async
        public CompletableFuture<String> currentId() {
            // This runs on the async executor thread, so it only equals the caller's id if the
            // context was carried across.
            return CompletableFuture.completedFuture(LoggingContext.getCurrentContext().getCorrelationId());
        }

        /**
         * Repeats every 20 ms after each run ends, so fresh values keep arriving for the polls
         * below.
         */
        @Scheduled(fixedDelay = 20)
        public void tick() {
            // String.valueOf turns a null id into "null", which a LinkedBlockingQueue accepts, so
            // a missing id fails the pattern check instead of throwing here.
            SCHEDULED_IDS.add(String.valueOf(LoggingContext.getCurrentContext().getCorrelationId()));
        }
    }

    @Autowired
    Worker worker;

    @Test
    void asyncSeesCallersIdAndEachScheduledRunGetsItsOwn() throws Exception {
        LoggingContext.getCurrentContext().setCorrelationId("abc123");
        try {
            // The timeout makes a stuck executor fail the test instead of blocking it.
            assertEquals("abc123", worker.currentId().get(5, TimeUnit.SECONDS));
        } finally {
            // Clearing in finally keeps "abc123" from staying on the test thread.
            LoggingContext.clear();
        }
        // Drops ticks queued before this point so only later runs are checked.
        SCHEDULED_IDS.clear();
        String first = SCHEDULED_IDS.poll(5, TimeUnit.SECONDS);
        String second = SCHEDULED_IDS.poll(5, TimeUnit.SECONDS);
        // The second argument puts the actual value in the failure message.
        assertTrue(first.matches("i\\w{5}"), first);
        assertTrue(second.matches("i\\w{5}"), second);
        assertNotEquals(first, second);
    }
}

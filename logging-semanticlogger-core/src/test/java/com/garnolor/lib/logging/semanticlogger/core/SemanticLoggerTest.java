/*
 * Exercises the fluent SemanticLogger against logback. Each test logs through the logger named
 * "semantic.test" and reads the formatted messages back from a list appender attached to that same
 * name. The tests cover message and event lines, action START and FINISH lines with their result
 * and duration, failure logging with exception-specific parameters, and nested group ids kept in
 * the MDC. The MDC is cleared after each test so that a group id left behind cannot leak into the
 * next one.
 */
package com.garnolor.lib.logging.semanticlogger.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

class SemanticLoggerTest {
    /**
     * This logger name must match the logback logger the appender is attached to, or nothing is
     * captured.
     */
    private final SemanticLogger log = SemanticLoggerFactory.getLogger("semantic.test");
    private final ListAppender<ILoggingEvent> appender = new ListAppender<>();

    @BeforeEach
    void attach() {
        appender.start();
        ((Logger) LoggerFactory.getLogger("semantic.test")).addAppender(appender);
    }

    @AfterEach
    void detach() {
        ((Logger) LoggerFactory.getLogger("semantic.test")).detachAppender(appender);
        MDC.clear();
    }

    private List<String> lines() {
        return appender.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
    }

    @Test
    void messageAndEventCarryTheirIdsAndParams() {
        log.messageId("hello").param("who", "world").param("lazy", () -> "value").info();
        log.eventId("done").warn();
        // Parameters follow a single space and are joined by ", "; the lazy supplier is evaluated
        // to "value". An event with no parameters still ends with the space, as in "eventId=done
        // ".
        assertEquals(List.of("messageId=hello who=world, lazy=value", "eventId=done "), lines());
        // warn() sets the level of the second event, so the level is checked separately from the
        // text.
        assertEquals(Level.WARN, appender.list.get(1).getLevel());
    }

    @Test
    void actionLogsStartAndFinishWithResultAndDuration() {
        // run returns the task's own result: 40 + 2 gives 42. Plain parameters appear on both
        // lines, while duration and result appear only on the FINISH line.
        Integer result = log.actionId("sum").run(() -> 40 + 2).param("a", 40).resultParam("result", r -> r).duration().info();
        assertEquals(42, result);
        List<String> lines = lines();
        assertEquals("actionId=sum status=START a=40", lines.get(0));
        // The duration in milliseconds changes from run to run, so the FINISH line is matched with
        // a regex.
        assertTrue(lines.get(1).matches("actionId=sum status=FINISH a=40, duration=\\d+ms, result=42"), lines.get(1));
    }

    @Test
    void failureIsLoggedAtErrorAndRethrownWithMatchingExceptionParamsOnly() {
        IllegalStateException thrown = new IllegalStateException("boom");
        // Only parameters whose class matches the thrown IllegalStateException are logged. The
        // IllegalArgumentException one is dropped, and the message function turns "boom" into
        // message=boom.
        IllegalStateException caught = assertThrows(IllegalStateException.class, () -> log.actionId("fail")
                .run(() -> {
                    throw thrown;
                })
                .paramIfException(IllegalStateException.class, "state", "bad")
                .paramIfException(IllegalArgumentException.class, "argument", "never")
                .paramIfException(IllegalStateException.class, "message", Throwable::getMessage)
                .info());
        // The same exception instance is rethrown, not wrapped.
        assertSame(thrown, caught);
        ILoggingEvent failure = appender.list.get(1);
        assertEquals("actionId=fail status=FAILURE state=bad, message=boom", failure.getFormattedMessage());
        assertEquals(Level.ERROR, failure.getLevel());
        // The failure event carries the original exception as its throwable, as well as the ERROR
        // level.
        assertSame(thrown, ((ch.qos.logback.classic.spi.ThrowableProxy) failure.getThrowableProxy()).getThrowable());
    }

    @Test
    void groupIdComesFromMdcAndNests() {
        log.actionId("outer").groupId().run(() -> {
            // The outer group id is read inside the task, while it is set in the MDC.
            String outer = MDC.get("semantic.groupId");
            log.actionId("inner").groupId().run(() -> log.messageId("in").info()).info();
            // When the inner action finishes, the outer action's group id must be back in the MDC.
            assertEquals(outer, MDC.get("semantic.groupId"));
        }).info();
        // Once the outer action finishes, the key is removed completely rather than left with an
        // old value.
        assertEquals(null, MDC.get("semantic.groupId"));
        String inner = lines().stream().filter(l -> l.startsWith("messageId=in")).findFirst().orElseThrow();
        // The nested message carries a groupId in the shape this regex matches, after one or more
        // spaces.
        assertTrue(inner.matches("messageId=in +groupId=\\(.+\\)=>.+"), inner);
    }
}

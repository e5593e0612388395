/*
 * Checks that Spring Boot auto-configuration logs calls on a bean's annotated methods through an
 * aspect, on the logger of the bean's own class. Accounts has two methods. open returns normally
 * and logs all its parameters except the excluded one. close always throws, so the failure path is
 * covered, and it adds a message before the call. The expected output fixes the exact text and
 * order of the START, FINISH, message and FAILURE lines.
 */
package com.garnolor.lib.logging.semanticlogger.annotation;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

class SemanticMessageAspectTest {

    public static class Accounts {
        @Action(actionId = "open_account", logAllParams = true)
        public String open(String owner, @ExcludeParam String pin) {
            return "account of " + owner;
        }

        /**
         * Here logAllParams is set only on the before-message. So the action's START and FAILURE
         * lines carry no parameters and end in a bare space, while the message line shows
         * owner=bob.
         */
        @MessageBefore(messageId = "closing", logAllParams = true)
        @Action(actionId = "close_account")
        public void close(String owner) {
            throw new IllegalStateException("closed already");
        }
    }

    @Configuration
    @EnableAutoConfiguration
    static class Host {
        @Bean
        Accounts accounts() {
            // The bean must come from the Spring context for the aspect to apply; calling a plain
            // new Accounts() directly would log nothing.
            return new Accounts();
        }
    }

    @Test
    void annotatedMethodsAreLoggedThroughTheRegisteredAspect() {
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        // The appender is started and attached before the context runs, so it catches every line
        // logged during both calls.
        appender.start();
        ((Logger) LoggerFactory.getLogger(Accounts.class)).addAppender(appender);

        new ApplicationContextRunner().withUserConfiguration(Host.class).run(context -> {
            Accounts accounts = context.getBean(Accounts.class);
            assertThat(accounts.open("alice", "1234")).isEqualTo("account of alice");
            assertThrows(IllegalStateException.class, () -> accounts.close("bob"));
        });

        // containsExactly also checks the order: START before FINISH, and the before-message
        // between close's START and FAILURE.
        assertThat(appender.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList()))
                .containsExactly(
                        "actionId=open_account status=START owner=alice",
                        "actionId=open_account status=FINISH owner=alice",
                        "actionId=close_account status=START ",
                        "messageId=closing owner=bob",
                        "actionId=close_account status=FAILURE ");
    }
}

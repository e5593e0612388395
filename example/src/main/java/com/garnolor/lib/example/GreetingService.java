/*
 * Builds a greeting in two steps: greet passes the name to the injected Greeter bean, whose
 * greeting method returns it with a "Hello, " prefix.
 */
package com.garnolor.lib.example;

import com.garnolor.lib.logging.semanticlogger.annotation.Action;
import com.garnolor.lib.logging.semanticlogger.annotation.EventAfter;
import com.garnolor.lib.logging.semanticlogger.annotation.MessageBefore;

import org.springframework.stereotype.Service;

/** Carries the semantic-logging annotations, so the host's log shows the aspect at work. */
@Service
public class GreetingService {

    private final Greeter greeter;

    public GreetingService(Greeter greeter) {
        this.greeter = greeter;
    }

    @Action(actionId = "greet", duration = true, logAllParams = true)
    public String greet(String name) {
        return greeter.greeting(name);
    }

    /**
     * Greeter is its own bean, so greet's call reaches greeting through the Spring proxy; a
     * self-call inside one bean would bypass the aspect.
     */
    @Service
    public static class Greeter {
        @MessageBefore(messageId = "greeting_requested", logAllParams = true)
        @EventAfter(eventId = "greeting_made")
        public String greeting(String name) {
            // For "example" this returns "Hello, example"; a null name yields "Hello, null".
            return "Hello, " + name;
        }
    }
}

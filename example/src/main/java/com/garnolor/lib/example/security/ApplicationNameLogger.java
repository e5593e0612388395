/*
 * Logs the resolved application name once, when Spring Boot runs its ApplicationRunner beans after
 * the context has started.
 */
package com.garnolor.lib.example.security;

import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

/** spring.application.name is stored crypted: in application.properties; securityutil-spring-encryptionstarter's configurer decrypts it at start. */
@Component
public class ApplicationNameLogger implements ApplicationRunner {

    private static final SemanticLogger logger = SemanticLoggerFactory.getLogger(ApplicationNameLogger.class);

    /**
     * The placeholder has no default after a colon, so startup fails if the property cannot be
     * resolved.
     */
    @Value("${spring.application.name}")
    private String applicationName;

    @Override
    public void run(ApplicationArguments args) {
        // Spring Boot calls run once, after the context is refreshed; the arguments are not used.
        logger.eventId("application_name").param("name", applicationName).info();
    }
}

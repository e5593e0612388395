/*
 * Boots the Spring application and, once startup completes, runs the greeting path once with the
 * name "example".
 */
package com.garnolor.lib.example;

import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    ApplicationRunner greetAtStart(GreetingService greetingService) {
        // Spring Boot runs each ApplicationRunner after the context is started, so greet is called
        // on fully built beans.
        return args -> greetingService.greet("example");
    }
}

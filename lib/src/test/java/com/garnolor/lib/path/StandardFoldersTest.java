/*
 * Boots a minimal non-web Spring Boot application and checks three things. These are the standard
 * folder bean, the loading of application.properties from the etc folder, and the processor that
 * copies server alias properties into Spring's server settings. The processors are also run on
 * their own against a bare StandardEnvironment, so their rules can be checked without a full
 * context.
 */
package com.garnolor.lib.path;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garnolor.lib.propertyloader.EtcPropertiesReader;
import com.garnolor.lib.propertyloader.SpringServerAliasEnvironmentProcessor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;

class StandardFoldersTest {

    /**
     * An empty auto-configured application, so any bean checked here comes from
     * auto-configuration.
     */
    @Configuration
    @EnableAutoConfiguration
    static class App {
    }

    /**
     * WebApplicationType.NONE starts no embedded web server, and args are passed as command-line
     * properties.
     */
    private static ConfigurableApplicationContext run(String... args) {
        return new SpringApplicationBuilder(App.class).web(WebApplicationType.NONE).run(args);
    }

    @Test
    void standardFoldersDefaultUnderRoot() {
        try (ConfigurableApplicationContext ctx = run()) {
            // With no root given, the root is "." and each other folder is a fixed subfolder of
            // it: storage, etc, tmp and plugin.
            assertThat(ctx.getBean(StandardFolders.class))
                .isEqualTo(new StandardFolders(".", "./storage", "./etc", "./tmp", "./plugin"));
        }
    }

    @Test
    void etcApplicationPropertiesWinOverClasspath(@TempDir Path root) throws Exception {
        // The etc folder under a temporary root holds an application.properties that sets
        // w3.source.
        Files.createDirectories(root.resolve("etc"));
        Files.writeString(root.resolve("etc/application.properties"), "w3.source=etc\n");
        try (ConfigurableApplicationContext ctx = run("--garnolor.path.root=" + root)) {
            // Passing the root as a command-line argument moves every derived folder; for example,
            // the plugin folder becomes root + "/plugin".
            assertThat(ctx.getBean(StandardFolders.class).getPlugin()).isEqualTo(root + "/plugin");
            // The etc file wins for w3.source, and w3.classpath-only, a property found only on the
            // classpath, still resolves. So both sources are active, with etc ranked higher.
            assertThat(ctx.getEnvironment().getProperty("w3.source")).isEqualTo("etc");
            assertThat(ctx.getEnvironment().getProperty("w3.classpath-only")).isEqualTo("yes");
        }
    }

    @Test
    void missingEtcPathIsRefused() {
        // A bare StandardEnvironment has no etc path, and the reader refuses it with
        // IllegalStateException instead of skipping it.
        assertThatThrownBy(() -> new EtcPropertiesReader().postProcessEnvironment(new StandardEnvironment(), new SpringApplication()))
            .isInstanceOf(IllegalStateException.class);
    }

    @Test
    void serverAliasesFillServerPropertiesAtLowestPrecedence() {
        // Both the generic tls key-store and the http-specific one are given, and the http one
        // must end up in server.ssl.key-store. The key alias and enabled flag come from the
        // generic tls entries, and server.port comes from the http port.
        StandardEnvironment env = alias(Map.of("garnolor.server.http.port", "8123",
            "garnolor.server.tls.key-store", "tls.p12", "garnolor.server.http.tls.key-store", "http.p12",
            "garnolor.server.tls.key-alias", "alias", "garnolor.server.tls.enabled", "true"));
        assertThat(env.getProperty("server.port")).isEqualTo("8123");
        assertThat(env.getProperty("server.ssl.key-store")).isEqualTo("http.p12");
        assertThat(env.getProperty("server.ssl.key-alias")).isEqualTo("alias");
        assertThat(env.getProperty("server.ssl.enabled")).isEqualTo("true");

        // An explicit server.port beats the alias value, which shows the aliases sit at the lowest
        // precedence.
        assertThat(alias(Map.of("garnolor.server.http.port", "8123", "server.port", "9000"))
            .getProperty("server.port")).isEqualTo("9000");
    }

    private static StandardEnvironment alias(Map<String, Object> properties) {
        StandardEnvironment env = new StandardEnvironment();
        // addFirst gives the test values top precedence before the processor runs.
        env.getPropertySources().addFirst(new MapPropertySource("test", properties));
        new SpringServerAliasEnvironmentProcessor().postProcessEnvironment(env, new SpringApplication());
        return env;
    }
}

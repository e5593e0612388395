/*
 * Builds an InternalJwtGenerator bean from settings under
 * garnolor.authentication.internal.jwt.generator. Setting the key property switches the whole
 * configuration on. The bound properties decode that key from Base64 and supply two token
 * lifetimes, which the bean method hands to the generator's factory.
 */
package com.garnolor.lib.authentication.internal.jwt.starter;

import com.garnolor.lib.authentication.internal.jwt.InternalJwtGenerator;

import java.time.Duration;
import java.util.Base64;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.ConstructorBinding;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.context.properties.bind.DefaultValue;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.validation.annotation.Validated;

/**
 * Without a value for the key property, none of this configuration is registered, including the
 * bean and the properties binding.
 */
@ConditionalOnProperty("garnolor.authentication.internal.jwt.generator.key")
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(InternalJwtGeneratorAutoConfiguration.InternalJwtGeneratorProperties.class)
public class InternalJwtGeneratorAutoConfiguration {

    @ConfigurationProperties("garnolor.authentication.internal.jwt.generator")
    @ConstructorBinding
    @Validated
    public static class InternalJwtGeneratorProperties {
        private final String key;

        private final Duration tokenExpiration;

        private final Duration streamingTokenExpiration;

        /**
         * Spring binds through this constructor; an unset duration gets 15 seconds for
         * tokenExpiration and 4 hours for streamingTokenExpiration.
         */
        public InternalJwtGeneratorProperties(
                @NotBlank String key,
                @NotNull @DefaultValue("15s") Duration tokenExpiration,
                @NotNull @DefaultValue("4h") Duration streamingTokenExpiration
        ) {
            // The setting holds Base64 text, so a value that is not valid Base64 makes decode
            // throw and binding fail; the decoded bytes become a String in the platform default
            // charset.
            this.key = new String(Base64.getDecoder().decode(key));
            this.tokenExpiration = tokenExpiration;
            this.streamingTokenExpiration = streamingTokenExpiration;
        }

        public String getKey() {
            return key;
        }

        public Duration getTokenExpiration() {
            return tokenExpiration;
        }

        public Duration getStreamingTokenExpiration() {
            return streamingTokenExpiration;
        }
    }

    /**
     * Skipped when the application already defines its own InternalJwtGenerator bean, so that one
     * is used instead.
     */
    @Bean
    @ConditionalOnMissingBean
    public InternalJwtGenerator internalJwtGenerator(InternalJwtGeneratorProperties properties) {
        return InternalJwtGenerator.fromJWK(properties.getKey(), properties.getTokenExpiration(), properties.getStreamingTokenExpiration());
    }
}

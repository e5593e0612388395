/*
 * Spring configuration that binds the HTTP client properties, imports the registrar that defines
 * the OkHttpClient beans, and exposes a helper for looking those beans up.
 */
package com.garnolor.lib.http.spring;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.support.AbstractApplicationContext;

@Configuration
@EnableConfigurationProperties({HttpClientsProperties.class})
@Import(HttpClientBeanRegistrar.class)
public class HttpClientAutoConfiguration {

    // Lets application code fetch the registered clients at runtime, by qualifier or bean name,
    // through the context.
    @Bean
    public HttpClientRegister httpClientRegister(AbstractApplicationContext context) {
        return new HttpClientRegister(context);
    }
}

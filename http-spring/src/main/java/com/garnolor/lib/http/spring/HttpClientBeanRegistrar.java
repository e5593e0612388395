/*
 * Reads the HTTP client properties straight from the environment while bean definitions are being
 * registered, and defines one lazily built OkHttpClient bean per enabled connection.
 * registerBeanDefinitions binds the properties and hands them to registerClients, which skips
 * disabled entries and passes each enabled one to registerClient. registerClient builds the
 * definition, with a qualifier equal to the connection name. Its instance supplier later calls
 * createClient, which turns the properties into an OkHttpClientConfig through map and builds the
 * client with the provider. Trust stores and other resources are opened through getInputStream
 * using one ResourceLoader per registration run.
 */
package com.garnolor.lib.http.spring;

import com.garnolor.lib.http.OkHttpClientConfig;
import com.garnolor.lib.http.OkHttpClientProviderException;
import com.garnolor.lib.http.OkHttpClientProviderImpl;
import com.garnolor.lib.logging.context.LoggingContext;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.support.AutowireCandidateQualifier;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.boot.autoconfigure.AutoConfigureOrder;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.convert.ConversionFailedException;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.type.AnnotationMetadata;

import static org.springframework.core.Ordered.HIGHEST_PRECEDENCE;

@Configuration
@AutoConfigureOrder(value = HIGHEST_PRECEDENCE)
public class HttpClientBeanRegistrar implements ImportBeanDefinitionRegistrar {

    private static final SemanticLogger log = SemanticLoggerFactory.getLogger(HttpClientBeanRegistrar.class);

    @Override
    public void registerBeanDefinitions(@NotNull AnnotationMetadata importingClassMetadata, @NotNull BeanDefinitionRegistry registry) {
        // The cast assumes the registry is a DefaultListableBeanFactory; any other registry type
        // fails here with a ClassCastException.
        DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) registry;
        StandardEnvironment environment = beanFactory.getBean(StandardEnvironment.class);
        ResourceLoader resourceLoader = new DefaultResourceLoader();
        try {
            // The properties are bound by hand because registrars run before ordinary beans, such
            // as the bound HttpClientsProperties, are created.
            HttpClientsProperties globalClientProperties = Binder.get(environment)
                    .bind(HttpClientsProperties.PROPERTIES_PREFIX, HttpClientsProperties.class)
                    .orElse(null);
            // When nothing is configured under the prefix, no clients are registered and startup
            // continues.
            if (globalClientProperties != null) {
                registerClients(globalClientProperties, beanFactory, resourceLoader);
            }
        } catch (ConversionFailedException e) {
            // A value that cannot be converted, such as a malformed timeout, stops startup with a
            // BeanCreationException.
            throw new BeanCreationException("Failed to autoconfigure http clients.", e);
        }
    }

    public void registerClients(HttpClientsProperties httpClientProperties, DefaultListableBeanFactory beanFactory, ResourceLoader resourceLoader) {
        httpClientProperties.getConnections().forEach((name, clientProperties) -> {
            if (clientProperties.isEnabled()) {
                registerClient(clientProperties, name, beanFactory, resourceLoader);
            } else {
                log.messageId("okHttpClientBeanCreationSkipped")
                        .param("name", name)
                        .param("enabled", clientProperties.isEnabled())
                        .debug();
            }
        });
    }


    public String registerClient(HttpClientsProperties.HttpConnectionProperties connectionProperties,
                          String name,
                          DefaultListableBeanFactory beanFactory,
                          ResourceLoader resourceLoader) {

        GenericBeanDefinition gbd = new GenericBeanDefinition();
        gbd.setBeanClass(OkHttpClient.class);
        // The qualifier lets injection points choose a client by connection name, for example
        // @Qualifier("payments").
        gbd.addQualifier(new AutowireCandidateQualifier(Qualifier.class, name));
        // the client is created lazily, when the bean is first requested
        gbd.setInstanceSupplier(() -> createClient(name, connectionProperties, resourceLoader));
        // A connection named "payments" becomes the bean "paymentsHttpClient".
        String beanName = name + "HttpClient";
        // Whether a duplicate bean name replaces the old definition or throws depends on the
        // factory's bean-definition overriding setting.
        beanFactory.registerBeanDefinition(beanName, gbd);
        log.messageId("okHttpClientBeanRegistered")
                .param("Qualifier", name)
                .param("beanName", beanName)
                .debug();
        return beanName;

    }

    private OkHttpClient createClient(String name, HttpClientsProperties.HttpConnectionProperties properties, ResourceLoader resourceLoader) {
        try {
            // Resource paths from the config, such as a trust store location, are resolved by the
            // Spring ResourceLoader, so classpath and URL forms work.
            OkHttpClientProviderImpl okHttpClientProvider = new OkHttpClientProviderImpl(path -> getInputStream(path, resourceLoader));
            return okHttpClientProvider.provide(map(name, properties));
        } catch (OkHttpClientProviderException e) {
            // This runs inside the instance supplier, so a provider failure appears only when the
            // bean is first requested, as an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Missing timeouts are passed on as null, which leaves the provider to decide the default. The
     * TLS settings are copied unchanged. The logging context is passed as a method reference, so
     * it is read each time the client asks for it, not once during mapping.
     */
    protected OkHttpClientConfig map( String okHttpClientName, HttpClientsProperties.HttpConnectionProperties connectionProperties) {
        HttpClientsProperties.TlsProperties tls = connectionProperties.getTls();
        HttpClientsProperties.HttpProperties props = connectionProperties.getProperties();
        return OkHttpClientConfig.builder()
                .name(okHttpClientName)
                .contextSupplier(LoggingContext::getCurrentContext)
                .properties(OkHttpClientConfig.Properties.builder()
                        .connectTimeout(props.getConnectTimeout().orElse(null))
                        .readTimeout(props.getReadTimeout().orElse(null))
                        .writeTimeout(props.getWriteTimeout().orElse(null))
                        .build())
                .tlsConfig(OkHttpClientConfig.TlsConfig.builder()
                        .on(tls.getEnabled())
                        .trustAll(tls.getTrustAll())
                        .protocol(tls.getProtocol())
                        .trustStore(tls.getTrustStore())
                        .trustStorePassword(tls.getTrustStorePassword())
                        .trustStoreType(tls.getTrustStoreType())
                        .build())
                .build();
    }

    /**
     * An IOException is rethrown as a BeanCreationException that carries the path. Because this
     * runs inside client creation, it surfaces when the bean is first built.
     */
    public static InputStream getInputStream(String path, ResourceLoader resourceLoader) {
        try {
            return resourceLoader.getResource(path)
                    .getInputStream();
        } catch (IOException e) {
            throw new BeanCreationException("Failed to setup grpc channel. Unable to load resource: " + path, e);
        }
    }
}

/*
 * Registers one GRpcChannelProvider bean definition for each configured connection, binding client
 * properties from the environment at import time. Each definition is lazy: an instance supplier
 * builds the provider on first lookup, pulls the ordered interceptors from
 * ClientInterceptorsHolder and maps the TLS and message-size settings into a ChannelConfiguration.
 * The static methods are shared with the factory. Registering a set of connections also destroys
 * and removes every existing provider bean whose name is not among them. Disposal by instance
 * searches the provider beans for an equal one, and destruction calls close on the provider.
 */
package com.garnolor.lib.grpc.client.spring;

import com.garnolor.lib.grpc.client.ChannelConfiguration;
import com.garnolor.lib.grpc.client.GRpcChannelProvider;
import com.garnolor.lib.grpc.client.GRpcChannelProviderImpl;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;

import io.grpc.ClientInterceptor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.BeanFactory;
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
import org.springframework.util.unit.DataSize;

/**
 * Configures gRPC client channels using Spring Boot properties.
 */
@Configuration
@AutoConfigureOrder(Integer.MIN_VALUE)
public class GRpcClientChannelBeanRegistrar implements ImportBeanDefinitionRegistrar {

  private static final SemanticLogger semlog = SemanticLoggerFactory
      .getLogger(GRpcClientChannelBeanRegistrar.class);

  @Override
  public void registerBeanDefinitions(final AnnotationMetadata importingClassMetadata,
      final BeanDefinitionRegistry registry) {
    // The registry must be a DefaultListableBeanFactory; any other registry type fails this cast
    // with ClassCastException.
    DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) registry;
    // Requires a StandardEnvironment bean to be available from the factory at import time.
    StandardEnvironment environment = beanFactory.getBean(StandardEnvironment.class);
    // A separate default loader resolves certificate and trust store paths, such as classpath or
    // file locations, without going through the application context.
    ResourceLoader resourceLoader = new DefaultResourceLoader();

    try {
      // Binding is empty when nothing is set under the prefix, so no channels are registered and
      // none are disposed.
      GRpcClientProperties gRpcClientProperties = Binder.get(environment)
          .bind(GRpcClientProperties.PROPERTIES_PREFIX, GRpcClientProperties.class).orElse(null);

      if (gRpcClientProperties != null) {
        registerGRpcChannels(gRpcClientProperties, resourceLoader, beanFactory);
      }
    } catch (ConversionFailedException e) {
      // A conversion failure while binding, for example a malformed property value, becomes a
      // BeanCreationException that stops startup.
      throw new BeanCreationException("Failed to autoconfigure grpc channels.", e);
    }
  }

  /**
   * Reconciles the provider beans with the given connections: each connection is registered, then
   * every provider bean whose name is not in the returned list is destroyed and removed. With an
   * empty connections map, every existing provider bean is removed, including ones created through
   * the factory.
   */
  public static List<String> registerGRpcChannels(GRpcClientProperties gRpcClientProperties, ResourceLoader resourceLoader,
      DefaultListableBeanFactory beanFactory) {
    List<String> actualBeans = new ArrayList<>();
    // The map keys are not used; each connection's own name forms its bean name and qualifier.
    gRpcClientProperties.getConnections().values()
        .forEach(channelProperties -> actualBeans.add(registerGRpcChannel(channelProperties, resourceLoader, beanFactory)));

    // find channels which shouldn't exist anymore and therefore we will dispose them
    for (String beanName : beanFactory.getBeanNamesForType(GRpcChannelProvider.class)) {
      if (!actualBeans.contains(beanName)) {
        disposeChannelProvider(beanFactory, beanName);
      }
    }
    return actualBeans;
  }

  /**
   * Builds a definition whose bean name is the connection name plus GrpcChannel and whose
   * Qualifier value is the connection name, so payments gives paymentsGrpcChannel. Returns that
   * bean name; the provider is created only when the bean is first requested.
   */
  public static String registerGRpcChannel(GRpcClientProperties.GRpcConnectionProperties channelProperties, ResourceLoader resourceLoader, DefaultListableBeanFactory beanFactory) {
    GenericBeanDefinition gbd = new GenericBeanDefinition();
    gbd.setBeanClass(GRpcChannelProvider.class);
    //The name of channel configuration is used as qualifier
    String qualifierValue = channelProperties.getName();
    gbd.addQualifier(new AutowireCandidateQualifier(Qualifier.class, qualifierValue));
    // close runs whenever this singleton is destroyed, whether at context shutdown or through
    // disposeChannelProvider.
    gbd.setDestroyMethodName("close");
    // The supplier captures these properties and this loader as given here, while the interceptors
    // are resolved only when the provider is built.
    gbd.setInstanceSupplier(() -> createChannelProvider(channelProperties, resourceLoader, beanFactory));
    String beanName = qualifierValue + "GrpcChannel";
    semlog.messageId("grpc-channel-provider-bean-registration")
        .param("beanName", beanName)
        .param("qualifier", qualifierValue)
        .info();
    beanFactory.registerBeanDefinition(beanName, gbd);
    return beanName;
  }

  /**
   * Compares each provider singleton with equals and removes the first match; if none matches,
   * nothing happens. Passing false, false limits candidates to singletons without eager init, but
   * getBean still instantiates any provider not yet created just to compare it.
   */
  public static void disposeChannelProvider(GRpcChannelProvider channelProvider, DefaultListableBeanFactory beanFactory) {
    String[] beanCandidates = beanFactory.getBeanNamesForType(GRpcChannelProvider.class, false, false);
    for (String beanCandidate : beanCandidates) {
      if (beanFactory.getBean(beanCandidate).equals(channelProvider)) {
        disposeChannelProvider(beanFactory, beanCandidate);
        return;
      }
    }
  }

  /**
   * Destroying first runs close on the existing instance; removing the definition then stops it
   * from being recreated and frees the name for a later registration.
   */
  private static void disposeChannelProvider(DefaultListableBeanFactory beanFactory, String beanName) {
    beanFactory.destroySingleton(beanName);
    beanFactory.removeBeanDefinition(beanName);
  }

  private static GRpcChannelProvider createChannelProvider(GRpcClientProperties.GRpcConnectionProperties channelProperties, ResourceLoader resourceLoader, BeanFactory beanFactory) {
    // Interceptors are gathered in Spring order, by Ordered or @Order, at the moment the provider
    // is built.
    List<ClientInterceptor> interceptors = beanFactory.getBean(ClientInterceptorsHolder.class).getInterceptors().orderedStream().collect(Collectors.toCollection(LinkedList::new));
    return createChannelProvider(channelProperties, resourceLoader, interceptors);
  }

  /**
   * Needs no bean factory, because the caller supplies the interceptors. The TLS and properties
   * blocks must be non-null, or the getters below throw NullPointerException.
   */
  public static GRpcChannelProvider createChannelProvider(GRpcClientProperties.GRpcConnectionProperties channelProperties, ResourceLoader resourceLoader, List<ClientInterceptor> interceptors) {
    GRpcClientProperties.TlsProperties channelTls = channelProperties.getTls();
    // The maximum message size is optional; when present it is converted to bytes, so 4MB becomes
    // 4194304, otherwise null is passed.
    GRpcClientProperties.GRpcProperties connectionGlobalProperties = channelProperties.getProperties();

    // create the channel
    return GRpcChannelProviderImpl.builder()
        .interceptors(interceptors)
        .resourceLoader(path -> getInputStream(path, resourceLoader))
        .channelConfiguration(
            ChannelConfiguration.builder()
                .host(channelProperties.getHost())
                .port(channelProperties.getPort())
                .certChainResourcePath(channelTls.getCertChain())
                .privateKeyResourcePath(channelTls.getPrivateKey())
                .trustCertCollectionResourcePath(channelTls.getTrustCertCollection())
                .trustStore(channelTls.getTrustStore())
                .trustStoreType(channelTls.getTrustStoreType())
                .trustStorePassword(channelTls.getTrustStorePassword())
                .maxMessageSize(connectionGlobalProperties.getMaxMessageSize().map(DataSize::toBytes).orElse(null))
                .mtls(channelTls.getMtls())
                .tls(channelTls.getEnabled())
                .trustAll(channelTls.getTrustAll())
                .build()
        ).build();
  }

  /**
   * Resolves the path through the given loader and opens it; the caller owns the stream and must
   * close it. A missing or unreadable resource becomes a BeanCreationException naming the path.
   */
  public static InputStream getInputStream(String path, ResourceLoader resourceLoader) {
    try {
      return resourceLoader.getResource(path).getInputStream();
    } catch (IOException e) {
      throw new BeanCreationException("Failed to setup grpc channel. Unable to load resource: " + path, e);
    }
  }
}

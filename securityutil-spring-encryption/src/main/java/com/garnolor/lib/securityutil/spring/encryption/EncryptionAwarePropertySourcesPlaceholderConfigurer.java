/*
 * Decrypts encrypted property values during Spring placeholder resolution by wrapping property
 * sources after the standard configurer has set them up. postProcessBeanFactory lets the parent
 * build its applied sources, then replaces each entry by name with a wrapper. The wrapper forwards
 * lookups to the original and passes fetched values through the shared
 * EncryptionAwarePropertyResolver. The Environment's own sources are wrapped in place, composites
 * are rebuilt with wrapped children, and sources holding ConfigurationPropertySource items are
 * skipped.
 */
package com.garnolor.lib.securityutil.spring.encryption;

import com.garnolor.lib.securityutil.spring.encryption.resolvers.EncryptionAwarePropertyResolver;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.boot.context.properties.source.ConfigurationPropertySource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.env.CompositePropertySource;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.core.env.SystemEnvironmentPropertySource;

/**
 * This is the implementation of decorator pattern. Allows resolving encrypted values
 */
public class EncryptionAwarePropertySourcesPlaceholderConfigurer extends PropertySourcesPlaceholderConfigurer {

    @NonNull
    private final EncryptionAwarePropertyResolver resolver;

    @Override
    public void postProcessBeanFactory(final ConfigurableListableBeanFactory beanFactory) {
        // The parent must run first, since getAppliedPropertySources is only available after it
        // has built the applied sources. Wrapping then changes that MutablePropertySources in
        // place, so later lookups through it see the wrappers.
        super.postProcessBeanFactory(beanFactory);
        MutablePropertySources appliedPropertySources = (MutablePropertySources) getAppliedPropertySources();
        wrapMutablePropertySources(appliedPropertySources);
    }

    private void wrapMutablePropertySources(final MutablePropertySources mutable) {
        // A list copy is walked so that replace calls on mutable never alter the sequence being
        // iterated.
        List<PropertySource<?>> propertySources = StreamSupport.stream(mutable.spliterator(), false).collect(Collectors.toList());
        // Branch order matters: CompositePropertySource and SystemEnvironmentPropertySource are
        // both EnumerablePropertySource subtypes, so testing them later would hand them the
        // generic enumerable wrapper.
        propertySources.forEach(ps -> {

            // The entry backed by the Environment is kept as it is; recursion wraps each source
            // inside the environment's own MutablePropertySources instead.
            if (ps.getSource() instanceof StandardEnvironment) {
                StandardEnvironment standardEnvironment = (StandardEnvironment) ps.getSource();
                wrapMutablePropertySources(standardEnvironment.getPropertySources());
            } else if (isConfigurationPropertySourcesPropertySource(ps)) {
                // Returning from the lambda only skips this entry, leaving it unwrapped.
                return;
            } else if (ps instanceof CompositePropertySource) {
                mutable.replace(ps.getName(), createWrappedCompositePropertySource((CompositePropertySource) ps));
            } else if (ps instanceof SystemEnvironmentPropertySource) {
                mutable.replace(ps.getName(), new EncryptionAwareSystemEnvironmentPropertySource((SystemEnvironmentPropertySource) ps, resolver));
            } else if (ps instanceof EnumerablePropertySource) {
                mutable.replace(ps.getName(), new EncryptionAwareEnumerablePropertySource<>((EnumerablePropertySource) ps, resolver));
            } else {
                mutable.replace(ps.getName(), new EncryptionAwarePropertySource<>(ps, resolver));
            }
        });
    }

    /**
     * True only when the source is an Iterable whose first element is a
     * ConfigurationPropertySource. The loop returns on its first pass, so no later element is
     * checked, and an empty or non-Iterable source gives false.
     */
    private boolean isConfigurationPropertySourcesPropertySource(PropertySource<?> ps) {
        if (ps.getSource() instanceof Iterable) {
            for (Object next : ((Iterable) ps.getSource())) {
                return next instanceof ConfigurationPropertySource;
            }
        }
        return false;
    }

    /**
     * Builds a new composite with the same name and adds the wrapped children in their original
     * order, so their lookup precedence is kept; nested composites recurse. A
     * SystemEnvironmentPropertySource child here gets the generic enumerable wrapper.
     */
    private CompositePropertySource createWrappedCompositePropertySource(CompositePropertySource compositePropertySource) {
        CompositePropertySource wrapped = new CompositePropertySource(compositePropertySource.getName());
        compositePropertySource.getPropertySources().forEach(ps -> {
            if (ps instanceof CompositePropertySource) {
                wrapped.addPropertySource(createWrappedCompositePropertySource((CompositePropertySource) ps));
            } else if (ps instanceof EnumerablePropertySource) {
                wrapped.addPropertySource(new EncryptionAwareEnumerablePropertySource<>((EnumerablePropertySource) ps, resolver));
            } else {
                wrapped.addPropertySource(new EncryptionAwarePropertySource<>(ps, resolver));
            }
        });
        return wrapped;
    }

    public EncryptionAwarePropertySourcesPlaceholderConfigurer(@NonNull EncryptionAwarePropertyResolver resolver) {
        this.resolver = resolver;
    }

    /**
     * Adapts the String-based resolver to Object property values. A value is tested by its
     * toString form. Null and values not reported as encrypted come back unchanged with their
     * type, e.g. Integer 8080 is checked as "8080" and returned as the same Integer, while an
     * encrypted value becomes the decrypted String.
     */
    @RequiredArgsConstructor
    static class ObjectEncryptionAwarePropertyResolver {

        @NonNull
        private final EncryptionAwarePropertyResolver resolver;

        Object resolveValue(Object value) {
            if (value != null && resolver.isEncrypted(value.toString())) {
                return resolver.resolvePropertyValue(value.toString());
            }
            return value;
        }
    }

    @EqualsAndHashCode(callSuper = false)
    static class EncryptionAwareSystemEnvironmentPropertySource extends SystemEnvironmentPropertySource {

        @NonNull
        private final SystemEnvironmentPropertySource delegate;

        @NonNull
        private final ObjectEncryptionAwarePropertyResolver resolver;

        public EncryptionAwareSystemEnvironmentPropertySource(SystemEnvironmentPropertySource delegate, EncryptionAwarePropertyResolver resolver) {
            // The empty map only satisfies the superclass constructor: every overridden lookup
            // goes to the delegate, but the inherited getSource returns this empty map rather than
            // the delegate's.
            super(delegate.getName(), Collections.emptyMap());
            this.delegate = delegate;
            this.resolver = new ObjectEncryptionAwarePropertyResolver(resolver);
        }

        @Override
        public Object getProperty(String name) {
            return this.resolver.resolveValue(this.delegate.getProperty(name));
        }

        @Override
        public boolean containsProperty(String name) {
            return delegate.containsProperty(name);
        }

        @Override
        public String[] getPropertyNames() {
            return delegate.getPropertyNames();
        }

    }

    /**
     * Passes the delegate's name and source up, so getSource exposes the original content.
     * containsProperty is inherited from PropertySource, which tests getProperty for non-null, so
     * a presence check also runs the value through the resolver.
     */
    @EqualsAndHashCode(callSuper = false)
    static class EncryptionAwarePropertySource<T> extends PropertySource<T> {

        @NonNull
        private final PropertySource<T> delegate;

        @NonNull
        private final ObjectEncryptionAwarePropertyResolver resolver;

        EncryptionAwarePropertySource(PropertySource<T> delegate, EncryptionAwarePropertyResolver resolver) {
            super(delegate.getName(), delegate.getSource());
            this.delegate = delegate;
            this.resolver = new ObjectEncryptionAwarePropertyResolver(resolver);
        }

        @Override
        public Object getProperty(String name) {
            return this.resolver.resolveValue(delegate.getProperty(name));
        }

    }

    /**
     * Names come straight from the delegate. The inherited EnumerablePropertySource
     * containsProperty checks those names, so presence checks never decrypt anything.
     */
    @EqualsAndHashCode(callSuper = false)
    public static class EncryptionAwareEnumerablePropertySource<T> extends EnumerablePropertySource<T> {

        @Getter
        @NonNull
        private final EnumerablePropertySource<T> delegate;

        @NonNull
        private final ObjectEncryptionAwarePropertyResolver resolver;

        EncryptionAwareEnumerablePropertySource(EnumerablePropertySource<T> delegate, EncryptionAwarePropertyResolver resolver) {
            super(delegate.getName(), delegate.getSource());
            this.delegate = delegate;
            this.resolver = new ObjectEncryptionAwarePropertyResolver(resolver);
        }

        @Override
        public Object getProperty(String name) {
            return this.resolver.resolveValue(delegate.getProperty(name));
        }

        @Override
        public String[] getPropertyNames() {
            return delegate.getPropertyNames();
        }
    }
}

/*
 * Holds the immutable settings for one gRPC client channel: target host and port, whether TLS and
 * mutual TLS are on, trust and key material named by resource paths or a trust store, and an
 * optional inbound message size limit. Instances come either from the nested builder, which passes
 * every field to the generated all-arguments constructor, or from the two-argument constructor for
 * a plaintext channel. The stream getters resolve a path with a caller-supplied resource loader,
 * so the configuration itself never opens anything. Because equals and hashCode cover every field,
 * an instance can serve as the cache key for a channel.
 */
package com.garnolor.lib.grpc.client;

import java.io.InputStream;
import java.util.Optional;

import lombok.AllArgsConstructor;

/**
 * Lombok generates the twelve-argument constructor in field declaration order, and build() relies
 * on that order when it passes its values by position.
 */
@AllArgsConstructor
public class ChannelConfiguration {

    /**
     * Joined with port into a "host:port" target string when a channel is created.
     */
    private final String host;
    private final int port;

    /**
     * When false, every other security setting is ignored and a plaintext channel is built.
     */
    private final boolean tls;
    /**
     * Takes effect only when tls is also true, and then both certChainResourcePath and
     * privateKeyResourcePath must resolve to streams.
     */
    private final boolean mtls;
    /**
     * Consulted only as the last choice, when neither trustStore nor
     * trustCertCollectionResourcePath yields a stream.
     */
    private final boolean trustAll;

    // resource paths below used for resource loading, can be for example filename, url
    private final String certChainResourcePath;
    private final String privateKeyResourcePath;
    private final String trustCertCollectionResourcePath;

    /**
     * A resource path handed to the loader, not the store contents; when it resolves it takes
     * precedence over trustCertCollectionResourcePath.
     */
    private final String trustStore;
    private final String trustStoreType;
    /**
     * Kept as a String and turned into a char array only when the store is read; null means no
     * password is passed.
     */
    private final String trustStorePassword;

    /**
     * Boxed so that null can mean no limit; values outside 0..Integer.MAX_VALUE are clamped when
     * the channel is built, not here.
     */
    private final Long maxMessageSize;

    /**
     * Builds a plaintext configuration with no resource paths, no trust store and no message
     * limit. It is equal to builder().host(h).port(p).build(), because the builder defaults the
     * same fields to false and null.
     */
    public ChannelConfiguration(String host, int port) {
        this.host = host;
        this.port = port;
        tls = false;
        mtls = false;
        trustAll = false;

        certChainResourcePath = null;
        privateKeyResourcePath = null;
        trustCertCollectionResourcePath = null;

        trustStore = null;
        trustStoreType = null;
        trustStorePassword = null;

        maxMessageSize = null;
    }

    /**
     * Returns null both when the path is null or blank and when the loader itself returns null,
     * since Optional.map turns a null result into an empty Optional. The caller owns the returned
     * stream and must close it.
     */
    public InputStream getCertChainInputStream(GRpcChannelRegistrar.ResourceLoader resourceLoader) {
        return ofNullableOrEmptyString(certChainResourcePath).map(resourceLoader).orElse(null);
    }

    /**
     * Each call invokes the loader again, so repeated calls open separate streams.
     */
    public InputStream getPrivateKeyInputStream(GRpcChannelRegistrar.ResourceLoader resourceLoader) {
        return ofNullableOrEmptyString(privateKeyResourcePath).map(resourceLoader).orElse(null);
    }

    public InputStream getTrustCertCollectionInputStream(GRpcChannelRegistrar.ResourceLoader resourceLoader) {
        return ofNullableOrEmptyString(trustCertCollectionResourcePath).map(resourceLoader).orElse(null);
    }

    /**
     * The registrar calls this twice for a trust store: once to test that it is present, and once
     * inside the keystore reader's supplier.
     */
    public InputStream getTrustStoreInputStream(GRpcChannelRegistrar.ResourceLoader resourceLoader) {
        return ofNullableOrEmptyString(trustStore).map(resourceLoader).orElse(null);
    }

    /**
     * A blank value counts as absent. For "   " isBlank() is true, so the result is empty and the
     * loader is never called with whitespace.
     */
    private static Optional<String> ofNullableOrEmptyString(String value) {
        return (value != null && !value.isBlank()) ? Optional.of(value) : Optional.empty();
    }

    /**
     * Wraps the nullable field so callers never see null; equals and hashCode also go through this
     * getter and so compare Optionals.
     */
    public Optional<Long> getMaxMessageSize() {
        return Optional.ofNullable(this.maxMessageSize);
    }

    /**
     * The builder starts with port 0, all flags false and all references null, and any value left
     * unset passes through unchanged.
     */
    public static ChannelConfigurationBuilder builder() {
        return new ChannelConfigurationBuilder();
    }

    public String getHost() {
        return this.host;
    }

    public int getPort() {
        return this.port;
    }

    public boolean isTls() {
        return this.tls;
    }

    public boolean isMtls() {
        return this.mtls;
    }

    public boolean isTrustAll() {
        return this.trustAll;
    }

    public String getCertChainResourcePath() {
        return this.certChainResourcePath;
    }

    public String getPrivateKeyResourcePath() {
        return this.privateKeyResourcePath;
    }

    public String getTrustCertCollectionResourcePath() {
        return this.trustCertCollectionResourcePath;
    }

    public String getTrustStore() {
        return this.trustStore;
    }

    public String getTrustStoreType() {
        return this.trustStoreType;
    }

    public String getTrustStorePassword() {
        return this.trustStorePassword;
    }

    /**
     * Compares all twelve fields, nulls included, so two separately built but identical
     * configurations share one cached channel. A difference in any field, even the password,
     * yields a separate channel.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ChannelConfiguration)) return false;
        final ChannelConfiguration other = (ChannelConfiguration) o;
        // Asking the other object's canEqual lets a subclass that overrides it refuse equality
        // with a plain instance, which keeps equals symmetric.
        if (!other.canEqual(this)) return false;
        final Object this$host = this.getHost();
        final Object other$host = other.getHost();
        if (this$host == null ? other$host != null : !this$host.equals(other$host)) return false;
        if (this.getPort() != other.getPort()) return false;
        if (this.isTls() != other.isTls()) return false;
        if (this.isMtls() != other.isMtls()) return false;
        if (this.isTrustAll() != other.isTrustAll()) return false;
        final Object this$certChainResourcePath = this.getCertChainResourcePath();
        final Object other$certChainResourcePath = other.getCertChainResourcePath();
        if (this$certChainResourcePath == null ? other$certChainResourcePath != null : !this$certChainResourcePath.equals(other$certChainResourcePath))
            return false;
        final Object this$privateKeyResourcePath = this.getPrivateKeyResourcePath();
        final Object other$privateKeyResourcePath = other.getPrivateKeyResourcePath();
        if (this$privateKeyResourcePath == null ? other$privateKeyResourcePath != null : !this$privateKeyResourcePath.equals(other$privateKeyResourcePath))
            return false;
        final Object this$trustCertCollectionResourcePath = this.getTrustCertCollectionResourcePath();
        final Object other$trustCertCollectionResourcePath = other.getTrustCertCollectionResourcePath();
        if (this$trustCertCollectionResourcePath == null ? other$trustCertCollectionResourcePath != null : !this$trustCertCollectionResourcePath.equals(other$trustCertCollectionResourcePath))
            return false;
        final Object this$trustStore = this.getTrustStore();
        final Object other$trustStore = other.getTrustStore();
        if (this$trustStore == null ? other$trustStore != null : !this$trustStore.equals(other$trustStore))
            return false;
        final Object this$trustStoreType = this.getTrustStoreType();
        final Object other$trustStoreType = other.getTrustStoreType();
        if (this$trustStoreType == null ? other$trustStoreType != null : !this$trustStoreType.equals(other$trustStoreType))
            return false;
        final Object this$trustStorePassword = this.getTrustStorePassword();
        final Object other$trustStorePassword = other.getTrustStorePassword();
        if (this$trustStorePassword == null ? other$trustStorePassword != null : !this$trustStorePassword.equals(other$trustStorePassword))
            return false;
        // Both sides are Optionals here and never null, so the null branch cannot fire and
        // Optional.equals compares the wrapped Long values.
        final Object this$maxMessageSize = this.getMaxMessageSize();
        final Object other$maxMessageSize = other.getMaxMessageSize();
        if (this$maxMessageSize == null ? other$maxMessageSize != null : !this$maxMessageSize.equals(other$maxMessageSize))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ChannelConfiguration;
    }

    /**
     * Mixes the fields in the same order as equals with multiplier 59. A null reference adds 43,
     * and a boolean adds 79 for true or 97 for false. For example, tls true followed by mtls false
     * turns a running result r into (r*59+79)*59+97.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $host = this.getHost();
        result = result * PRIME + ($host == null ? 43 : $host.hashCode());
        result = result * PRIME + this.getPort();
        result = result * PRIME + (this.isTls() ? 79 : 97);
        result = result * PRIME + (this.isMtls() ? 79 : 97);
        result = result * PRIME + (this.isTrustAll() ? 79 : 97);
        final Object $certChainResourcePath = this.getCertChainResourcePath();
        result = result * PRIME + ($certChainResourcePath == null ? 43 : $certChainResourcePath.hashCode());
        final Object $privateKeyResourcePath = this.getPrivateKeyResourcePath();
        result = result * PRIME + ($privateKeyResourcePath == null ? 43 : $privateKeyResourcePath.hashCode());
        final Object $trustCertCollectionResourcePath = this.getTrustCertCollectionResourcePath();
        result = result * PRIME + ($trustCertCollectionResourcePath == null ? 43 : $trustCertCollectionResourcePath.hashCode());
        final Object $trustStore = this.getTrustStore();
        result = result * PRIME + ($trustStore == null ? 43 : $trustStore.hashCode());
        final Object $trustStoreType = this.getTrustStoreType();
        result = result * PRIME + ($trustStoreType == null ? 43 : $trustStoreType.hashCode());
        final Object $trustStorePassword = this.getTrustStorePassword();
        result = result * PRIME + ($trustStorePassword == null ? 43 : $trustStorePassword.hashCode());
        // The Optional is never null, so an absent size adds Optional.empty().hashCode(), which is
        // 0, rather than 43.
        final Object $maxMessageSize = this.getMaxMessageSize();
        result = result * PRIME + ($maxMessageSize == null ? 43 : $maxMessageSize.hashCode());
        return result;
    }

    /**
     * maxMessageSize appears here in its Optional form, such as Optional[4194304] or
     * Optional.empty.
     */
    public String toString() {
        return "ChannelConfiguration(host=" + this.getHost() + ", port=" + this.getPort() + ", tls=" + this.isTls() + ", mtls=" + this.isMtls() + ", trustAll=" + this.isTrustAll() + ", certChainResourcePath=" + this.getCertChainResourcePath() + ", privateKeyResourcePath=" + this.getPrivateKeyResourcePath() + ", trustCertCollectionResourcePath=" + this.getTrustCertCollectionResourcePath() + ", trustStore=" + this.getTrustStore() + ", trustStoreType=" + this.getTrustStoreType() + ", trustStorePassword=" + this.getTrustStorePassword() + ", maxMessageSize=" + this.getMaxMessageSize() + ")";
    }

    /**
     * Collects values through chained setters, each of which overwrites the previous value and
     * returns the same builder. build() can be called repeatedly, and each call yields a new
     * configuration from the current values.
     */
    public static class ChannelConfigurationBuilder {
        private String host;
        private int port;
        private boolean tls;
        private boolean mtls;
        private boolean trustAll;
        private String certChainResourcePath;
        private String privateKeyResourcePath;
        private String trustCertCollectionResourcePath;
        private String trustStore;
        private String trustStoreType;
        private String trustStorePassword;
        private Long maxMessageSize;

        /**
         * Package-private, so code outside this package obtains a builder only through
         * ChannelConfiguration.builder().
         */
        ChannelConfigurationBuilder() {
        }

        public ChannelConfigurationBuilder host(String host) {
            this.host = host;
            return this;
        }

        /**
         * No range check is done, so an unset or out-of-range port reaches the target string as
         * is, for example "host:0".
         */
        public ChannelConfigurationBuilder port(int port) {
            this.port = port;
            return this;
        }

        public ChannelConfigurationBuilder tls(boolean tls) {
            this.tls = tls;
            return this;
        }

        public ChannelConfigurationBuilder mtls(boolean mtls) {
            this.mtls = mtls;
            return this;
        }

        public ChannelConfigurationBuilder trustAll(boolean trustAll) {
            this.trustAll = trustAll;
            return this;
        }

        public ChannelConfigurationBuilder certChainResourcePath(String certChainResourcePath) {
            this.certChainResourcePath = certChainResourcePath;
            return this;
        }

        public ChannelConfigurationBuilder privateKeyResourcePath(String privateKeyResourcePath) {
            this.privateKeyResourcePath = privateKeyResourcePath;
            return this;
        }

        public ChannelConfigurationBuilder trustCertCollectionResourcePath(String trustCertCollectionResourcePath) {
            this.trustCertCollectionResourcePath = trustCertCollectionResourcePath;
            return this;
        }

        public ChannelConfigurationBuilder trustStore(String trustStore) {
            this.trustStore = trustStore;
            return this;
        }

        public ChannelConfigurationBuilder trustStoreType(String trustStoreType) {
            this.trustStoreType = trustStoreType;
            return this;
        }

        public ChannelConfigurationBuilder trustStorePassword(String trustStorePassword) {
            this.trustStorePassword = trustStorePassword;
            return this;
        }

        /**
         * Null, the default, leaves the inbound limit of the channel unset.
         */
        public ChannelConfigurationBuilder maxMessageSize(Long maxMessageSize) {
            this.maxMessageSize = maxMessageSize;
            return this;
        }

        /**
         * The arguments follow field declaration order to match the generated constructor.
         * Reordering the outer class's fields would shift values between parameters of the same
         * type without a compile error.
         */
        public ChannelConfiguration build() {
            return new ChannelConfiguration(host, port, tls, mtls, trustAll, certChainResourcePath, privateKeyResourcePath, trustCertCollectionResourcePath, trustStore, trustStoreType, trustStorePassword, maxMessageSize);
        }

        /**
         * Reads the raw fields rather than the getters, so maxMessageSize appears as a plain
         * number or null.
         */
        public String toString() {
            return "ChannelConfiguration.ChannelConfigurationBuilder(host=" + this.host + ", port=" + this.port + ", tls=" + this.tls + ", mtls=" + this.mtls + ", trustAll=" + this.trustAll + ", certChainResourcePath=" + this.certChainResourcePath + ", privateKeyResourcePath=" + this.privateKeyResourcePath + ", trustCertCollectionResourcePath=" + this.trustCertCollectionResourcePath + ", trustStore=" + this.trustStore + ", trustStoreType=" + this.trustStoreType + ", trustStorePassword=" + this.trustStorePassword + ", maxMessageSize=" + this.maxMessageSize + ")";
        }
    }
}

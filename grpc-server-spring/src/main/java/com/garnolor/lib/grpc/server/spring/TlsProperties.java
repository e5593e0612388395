/*
 * Reads TLS settings from two sections, garnolor.server.grpc.tls and garnolor.server.tls. Each
 * setting is resolved separately: the grpc section's value wins, then the shared section's, then a
 * built-in default. Every public getter goes through the same lookup, so sections can be mixed
 * field by field.
 */
package com.garnolor.lib.grpc.server.spring;

import io.netty.handler.ssl.ClientAuth;

import java.util.Optional;
import java.util.function.Function;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.ConstructorBinding;

@ConfigurationProperties(TlsProperties.PREFIX)
@ConstructorBinding
public class TlsProperties implements com.garnolor.lib.grpc.server.core.tls.TlsProperties {

    public static final String PREFIX = "garnolor.server";

    private final Tls tls;
    private final Grpc grpc;
    /**
     * The last fallback: disabled, no generation, optional client auth, trust-all off. All string
     * settings are null, so unset strings resolve to null.
     */
    private final Tls defaultTls = new Tls(
            false, false, null,
            null, null, null,
            null, null, null, null,
            null, ClientAuth.OPTIONAL, false);

    /**
     * A null field in grpc.tls falls through to tls, because map turns a null result into an empty
     * Optional. For example, with grpc.tls.enabled=true and only tls.cert-chain=x set, the result
     * is enabled true and certChain x. Boolean getters unbox the result, and defaultTls supplies
     * non-null values for them.
     */
    private <T> T getOrDefault(Function<Tls, T> getter) {
        return Optional.ofNullable(grpc)
                .map(Grpc::getTls)
                .map(getter)
                .or(() -> Optional.ofNullable(tls)
                        .map(getter))
                .orElseGet(() -> getter.apply(defaultTls));
    }

    @Override
    public boolean isEnabled() {
        return getOrDefault(Tls::getEnabled);
    }

    @Override
    public boolean isAllowGenerate() {
        return getOrDefault(Tls::getAllowGenerate);
    }

    @Override
    public String getCertChain() {
        return getOrDefault(Tls::getCertChain);
    }

    @Override
    public String getPrivateKey() {
        return getOrDefault(Tls::getPrivateKey);
    }

    @Override
    public String getTrustCertCollection() {
        return getOrDefault(Tls::getTrustCertCollection);
    }

    @Override
    public ClientAuth getMTls() {
        return getOrDefault(Tls::getMTls);
    }

    @Override
    public boolean isTrustAll() {
        return getOrDefault(Tls::getTrustAll);
    }

    @Override
    public String getHostName() {
        return getOrDefault(Tls::getHostName);
    }

    @Override
    public String getKeyStore() {
        return getOrDefault(Tls::getKeyStore);
    }

    @Override
    public String getKeyStoreType() {
        return getOrDefault(Tls::getKeyStoreType);
    }

    @Override
    public String getKeyStorePassword() {
        return getOrDefault(Tls::getKeyStorePassword);
    }

    @Override
    public String getKeyAlias() {
        return getOrDefault(Tls::getKeyAlias);
    }

    @Override
    public String getKeyPassword() {
        return getOrDefault(Tls::getKeyPassword);
    }

    public TlsProperties(Tls tls, Grpc grpc) {
        this.tls = tls;
        this.grpc = grpc;
    }

    /**
     * Shared shape for both sections. Any field may be null, meaning unset at that level.
     */
    @ConstructorBinding
    private static class Tls {
        private final Boolean enabled;
        private final Boolean allowGenerate;
        private final String hostName;
        private final String certChain;
        private final String privateKey;
        private final String trustCertCollection;
        private final String keyStore;
        private final String keyStoreType;
        private final String keyStorePassword;
        private final String keyAlias;
        private final String keyPassword;
        private final ClientAuth mTls;
        private final Boolean trustAll;

        public Tls(Boolean enabled, Boolean allowGenerate, String hostName, String certChain, String privateKey, String trustCertCollection, String keyStore, String keyStoreType, String keyStorePassword, String keyAlias, String keyPassword, ClientAuth mTls, Boolean trustAll) {
            this.enabled = enabled;
            this.allowGenerate = allowGenerate;
            this.hostName = hostName;
            this.certChain = certChain;
            this.privateKey = privateKey;
            this.trustCertCollection = trustCertCollection;
            this.keyStore = keyStore;
            this.keyStoreType = keyStoreType;
            this.keyStorePassword = keyStorePassword;
            this.keyAlias = keyAlias;
            this.keyPassword = keyPassword;
            this.mTls = mTls;
            this.trustAll = trustAll;
        }

        public Boolean getAllowGenerate() {
            return this.allowGenerate;
        }

        public String getHostName() {
            return hostName;
        }

        public String getCertChain() {
            return certChain;
        }

        public String getPrivateKey() {
            return privateKey;
        }

        public String getTrustCertCollection() {
            return trustCertCollection;
        }

        public String getKeyStore() {
            return keyStore;
        }

        public String getKeyStoreType() {
            return keyStoreType;
        }

        public String getKeyStorePassword() {
            return keyStorePassword;
        }

        public String getKeyAlias() {
            return keyAlias;
        }

        public String getKeyPassword() {
            return keyPassword;
        }

        public ClientAuth getMTls() {
            return mTls;
        }

        public Boolean getTrustAll() {
            return trustAll;
        }

        public Boolean getEnabled() {
            return enabled;
        }
    }

    /**
     * Holds only the nested tls section, so keys under garnolor.server.grpc.tls bind here.
     */
    @ConstructorBinding
    private static class Grpc {
        private final Tls tls;

        public Grpc(Tls tls) {
            this.tls = tls;
        }

        public Tls getTls() {
            return tls;
        }
    }

}

/*
 * Binds client settings under the garnolor.client prefix and turns them into one fully resolved
 * GRpcConnectionProperties per named connection. The constructor receives the global TLS block,
 * the global gRPC block and a map of per-connection blocks. It drops connections whose gRPC
 * section is disabled and resolves each remaining one through createConnection. Resolution works
 * field by field through getOrDefault, taking the first non-null value from the most specific
 * source down to the constants. Callers then read the result through getConnections, or get a copy
 * with a given host and port from createGRpcConnectionProperties.
 */
package com.garnolor.lib.grpc.client.spring;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.ConstructorBinding;
import org.springframework.util.unit.DataSize;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 *
 * TLS properties are resolved value by value, taking the first one set in: connection grpc tls, connection tls,
 * global grpc tls, global tls, then the defaults. Same resolution is in effect for grpc properties: connection grpc,
 * global grpc, default grpc.
 */
@ConstructorBinding
@ConfigurationProperties(GRpcClientProperties.PROPERTIES_PREFIX)
public class GRpcClientProperties {

    public static final String PROPERTIES_PREFIX = "garnolor.client";

    /**
     * Used when neither the connection's gRPC section nor the global gRPC section sets a port.
     */
    public static final int DEFAULT_GRPC_PORT = 6565;
    public static final boolean DEFAULT_GRPC_ENABLED = true;
    public static final boolean DEFAULT_GRPC_TLS_ENABLED = false;
    public static final boolean DEFAULT_GRPC_MTLS_ENABLED = false;
    public static final boolean DEFAULT_GRPC_TRUST_ALL_ENABLED = false;


    /**
     * Already-resolved connections keyed by the configured map key, built once in the constructor
     * and holding only enabled entries.
     */
    private final Map<String, GRpcConnectionProperties> connection;
    /**
     * Kept so that createGRpcConnectionProperties can resolve names that were never configured
     * against the same global sources the constructor used.
     */
    private final GlobalGRpcProperties globalGrpc;
    private final TlsProperties globalTls;

    /**
     * Every field is nullable, and the flags are Boolean rather than boolean, so that an unset
     * value can fall through to the next level in resolveTls.
     */
    @Getter
    @AllArgsConstructor
    @Builder(toBuilder = true)
    @ConstructorBinding
    public static class TlsProperties {
        private final Boolean enabled;
        private final Boolean mtls;
        private final Boolean trustAll;

        private final String certChain;
        private final String privateKey;
        private final String trustCertCollection;

        private final String trustStore;
        private final String trustStoreType;
        private final String trustStorePassword;

        /**
         * With the default constants all false, this builds the same object as createTlsOff, with
         * every string field left null.
         */
        @Deprecated(forRemoval = true)
        public static TlsProperties createDefault() {
            return TlsProperties.builder().enabled(DEFAULT_GRPC_TLS_ENABLED)
                    .mtls(DEFAULT_GRPC_MTLS_ENABLED)
                    .trustAll(DEFAULT_GRPC_TRUST_ALL_ENABLED)
                    .build();
        }

        public static TlsProperties createTlsOff() {
            return TlsProperties.builder()
                    .enabled(false)
                    .mtls(false)
                    .trustAll(false)
                    .build();
        }

    }

    /**
     * Common shape of the global and per-connection gRPC sections, which lets getOrDefault read
     * the port from either one through GRpc::getPort.
     */
    @Getter
    @RequiredArgsConstructor
    public static abstract class GRpc {
        protected final Integer port;
        protected final GRpcProperties properties;
        protected final TlsProperties tls;
    }

    @ConstructorBinding
    public static class GlobalGRpcProperties extends GRpc {

        @Builder(toBuilder = true)
        public GlobalGRpcProperties(final Integer port, final GRpcProperties properties, final TlsProperties tls) {
            super(port, properties, tls);
        }

    }

    @ConstructorBinding
    public static class GRpcConnectionProperties extends GRpc {
        @Getter
        private final String name;
        @Getter
        private final String host;
        /**
         * Primitive after construction: a missing value becomes DEFAULT_GRPC_ENABLED (true), so a
         * connection is enabled unless it is explicitly turned off.
         */
        private final boolean enabled;

        @Builder(toBuilder = true)
        public GRpcConnectionProperties(final String name,
                final String host,
                final Integer port,
                final Boolean enabled,
                final GRpcProperties properties,
                final TlsProperties tls) {

            super(port, properties, tls);

            this.enabled = Objects.requireNonNullElse(enabled, DEFAULT_GRPC_ENABLED);
            this.name = name;
            this.host = host;
        }

        /**
         * Fills properties and TLS with defaults up front, so the result carries explicit false
         * TLS flags rather than nulls.
         */
        @Deprecated(forRemoval = true)
        public static GRpcConnectionProperties createDefault(String channelName, String hostname, Integer port) {
            return GRpcConnectionProperties.builder()
                    .name(channelName)
                    .host(hostname)
                    .port(port)
                    .properties(GRpcProperties.createDefault())
                    .tls(TlsProperties.createDefault())
                    .build();
        }

        public boolean isEnabled() {
            return this.enabled;
        }
    }

    @AllArgsConstructor
    @Builder(toBuilder = true)
    @ConstructorBinding
    public static class GRpcProperties {
        private final DataSize maxMessageSize;

        public Optional<DataSize> getMaxMessageSize() {
            return Optional.ofNullable(this.maxMessageSize);
        }

        public static GRpcProperties createDefault() {
            return GRpcProperties.builder()
                    .maxMessageSize(null)
                    .build();
        }
    }

    @ConstructorBinding
    @Getter
    @AllArgsConstructor
    @Builder(toBuilder = true)
    public static class ConnectionProperties {
        protected final String name;
        protected final String host;
        protected final TlsProperties tls;
        protected final GRpcConnectionProperties grpc;

        public Optional<TlsProperties> getTls() {
            return Optional.ofNullable(this.tls);
        }

        public Optional<GRpcConnectionProperties> getGrpc() {
            return Optional.ofNullable(this.grpc);
        }

    }

    public GRpcClientProperties(final TlsProperties tls,
            GlobalGRpcProperties grpc,
            Map<String, ConnectionProperties> connection) {

        this.globalGrpc = grpc;
        this.globalTls = tls;

        // A null map is treated as empty. An entry is kept when its gRPC section is absent or its
        // enabled flag is true; for example grpc.enabled=false drops the entry entirely, so it
        // never appears in getConnections.
        this.connection = Objects.requireNonNullElseGet(connection, Map::<String, ConnectionProperties>of)
                .entrySet()
                .stream()
                .filter(it -> getOrDefault(
                        DEFAULT_GRPC_ENABLED,
                        GRpcConnectionProperties::isEnabled,
                        it.getValue().getGrpc().orElse(null)))
                .collect(Collectors.toMap(Map.Entry::getKey,
                        it -> this.createConnection(it.getValue(), it.getKey(), grpc, tls)));
    }

    /**
     * For a configured name, copies the resolved connection and overwrites host and port with the
     * arguments, keeping name, properties and TLS. For an unknown or disabled name, builds a
     * connection from only the given host and port and resolves it against the global sections, so
     * TLS then comes from the global levels or the defaults.
     */
    public GRpcConnectionProperties createGRpcConnectionProperties(String name, String host, int port) {

        return Optional.ofNullable(connection.get(name))
                .map(GRpcConnectionProperties::toBuilder)
                .map(it -> it.host(host))
                .map(it -> it.port(port))
                .map(GRpcConnectionProperties.GRpcConnectionPropertiesBuilder::build)
                .orElseGet(() -> createConnection(
                        ConnectionProperties.builder()
                                .grpc(GRpcConnectionProperties.builder().port(port).host(host).build())
                                .build(), name, globalGrpc, globalTls));
    }

    private GRpcConnectionProperties createConnection(ConnectionProperties connection,
            String name,
            GlobalGRpcProperties grpc,
            TlsProperties tls) {

        Optional<GlobalGRpcProperties> gRpcOptional = Optional.ofNullable(grpc);
        Optional<TlsProperties> tlsOptional = Optional.ofNullable(tls);

        // enabled is always set true here, because the constructor filters out disabled entries
        // before it calls createConnection.
        return GRpcConnectionProperties.builder()
                .name(name)
                .enabled(true)
                .port(getOrDefault(
                        DEFAULT_GRPC_PORT,
                        GRpc::getPort,
                        connection.getGrpc().orElse(null),
                        gRpcOptional.orElse(null)))
                .host(connection.getGrpc()
                        .map(GRpcConnectionProperties::getHost)
                        .orElse(connection.getHost()))
                .properties(resolveGrpcProperties(
                        connection.getGrpc()
                                .map(GRpcConnectionProperties::getProperties)
                                .orElse(null),
                        gRpcOptional
                                .map(GlobalGRpcProperties::getProperties)
                                .orElse(null)))

                .tls(resolveTls(
                        connection.getGrpc()
                                .map(GRpcConnectionProperties::getTls)
                                .orElse(null),
                        connection.getTls()
                                .orElse(null),
                        gRpcOptional.map(GlobalGRpcProperties::getTls).orElse(null),
                        tlsOptional.orElse(null)))
                .build();
    }

    /**
     * Read-only view over the resolved map, so callers cannot add or remove connections through
     * it.
     */
    public Map<String, GRpcConnectionProperties> getConnections() {
        return Collections.unmodifiableMap(connection);
    }

    /**
     * Each field is resolved on its own, so one level can supply the certificate chain and another
     * the trust store. Booleans fall back to the DEFAULT constants and strings to null.
     */
    private static TlsProperties resolveTls(TlsProperties... tls) {

        return new TlsProperties(getOrDefault(DEFAULT_GRPC_TLS_ENABLED, TlsProperties::getEnabled, tls),
                getOrDefault(DEFAULT_GRPC_MTLS_ENABLED, TlsProperties::getMtls, tls),
                getOrDefault(DEFAULT_GRPC_TRUST_ALL_ENABLED, TlsProperties::getTrustAll, tls),
                getOrDefault(TlsProperties::getCertChain, tls),
                getOrDefault(TlsProperties::getPrivateKey, tls),
                getOrDefault(TlsProperties::getTrustCertCollection, tls),
                getOrDefault(TlsProperties::getTrustStore, tls),
                getOrDefault(TlsProperties::getTrustStoreType, tls),
                getOrDefault(TlsProperties::getTrustStorePassword, tls)) {


            // The returned anonymous subclass trims the string settings and turns empty or blank
            // ones into null. Resolution reads the untrimmed values, so a blank value at a more
            // specific level still takes precedence and then reads back as null.
            @Override
            public String getCertChain() {
                return StringUtils.trimToNull(super.getCertChain());
            }

            @Override
            public String getPrivateKey() {
                return StringUtils.trimToNull(super.getPrivateKey());
            }

            @Override
            public String getTrustCertCollection() {
                return StringUtils.trimToNull(super.getTrustCertCollection());
            }

            @Override
            public String getTrustStore() {
                return StringUtils.trimToNull(super.getTrustStore());
            }

            @Override
            public String getTrustStoreType() {
                return StringUtils.trimToNull(super.getTrustStoreType());
            }

            @Override
            public String getTrustStorePassword() {
                return StringUtils.trimToNull(super.getTrustStorePassword());
            }
        };
    }

    private static GRpcProperties resolveGrpcProperties(GRpcProperties connectionGRpcProperties,
            GRpcProperties globalGRpcProperties) {

        // Reads the raw field rather than getMaxMessageSize, because that Optional is never null
        // and would stop getOrDefault from falling back to the global value. Either argument may
        // be null.
        return new GRpcProperties(
                getOrDefault(it -> it.maxMessageSize, connectionGRpcProperties, globalGRpcProperties));
    }

    /**
     * Variant without a default: returns null when every source, or every value read from them, is
     * null.
     */
    @SafeVarargs
    private static <IN, OUT> OUT getOrDefault(Function<IN, OUT> getter, IN... sources) {
        return getOrDefault(null, getter, sources);
    }

    /**
     * Null sources are skipped before the getter runs, then null results are skipped. The first
     * remaining value wins in argument order; otherwise defaultValue is returned.
     */
    @SafeVarargs
    private static <IN, OUT> OUT getOrDefault(OUT defaultValue, Function<IN, OUT> getter, IN... sources) {
        return Stream.of(sources)
                .filter(Objects::nonNull)
                .map(getter)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(defaultValue);
    }

}

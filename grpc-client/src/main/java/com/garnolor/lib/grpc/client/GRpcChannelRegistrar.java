/*
 * Creates Netty-based gRPC client channels from ChannelConfiguration values and keeps one channel
 * per distinct configuration in a static concurrent map. getChannel returns the cached channel or
 * builds one through createChannel, replacing any entry that has been shut down; removeChannel and
 * clear shut channels down and drop them from the map. createChannel chooses plaintext or TLS,
 * resolves trust and key material through the caller's ResourceLoader, and applies the message
 * size limit. Failures travel as the unchecked ChannelCreationException so they can leave the
 * computeIfAbsent callback, and getChannel turns them into GRpcClientException.
 */
package com.garnolor.lib.grpc.client;

import com.garnolor.lib.securityutil.pki.KeystoreReader;

import io.grpc.ClientInterceptor;
import io.grpc.ManagedChannel;
import io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.NettyChannelBuilder;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.net.ssl.TrustManagerFactory;

/**
 * gRPC channel registrar.
 *
 */
public final class GRpcChannelRegistrar {

    /**
     * Channels cached by their configuration.
     */
    private static final Map<ChannelConfiguration, ManagedChannel> channels = new ConcurrentHashMap<>();

    /**
     * @param channelProperties gRPC channel properties
     * @param resourceLoader Resource loader
     * @param interceptors gRPC client interceptors
     * @return Channel
     * @throws GRpcClientException Unable to obtain gRPC channel
     */
    public static ManagedChannel getChannel(ChannelConfiguration channelProperties, ResourceLoader resourceLoader, List<ClientInterceptor> interceptors) throws GRpcClientException {
        // The key is the configuration alone, so the loader and interceptors of the first call
        // decide how the channel is built. Later calls with other interceptors receive that same
        // channel.
        try {
            // If createChannel throws, ConcurrentHashMap records no entry, so the next call tries
            // again.
            ManagedChannel managedChannel = channels.computeIfAbsent(channelProperties, chp -> createChannel(chp, resourceLoader, interceptors));
            if (!managedChannel.isShutdown()) {
                return managedChannel;
            } else {
                // A channel shut down elsewhere is dropped and the call repeats, so a new channel
                // is built and cached.
                channels.remove(channelProperties);
                return getChannel(channelProperties, resourceLoader, interceptors);
            }
        } catch (ChannelCreationException e) {
            // Unwraps the exception so the caller sees the underlying I/O or key store error. A
            // message-only ChannelCreationException, which has no cause, is passed on itself.
            Throwable cause = e.getCause() == null ? e : e.getCause();
            throw new GRpcClientException("Unable to build SSL context for grpc channel.", cause);
        }
    }

    public static ManagedChannel createChannel(ChannelConfiguration channelProperties, ResourceLoader resourceLoader, List<ClientInterceptor> interceptors) {
        NettyChannelBuilder nettyChannelBuilder = NettyChannelBuilder.forTarget(toUri(channelProperties.getHost(), channelProperties.getPort()));
        // All four streams are opened before the TLS check, even for plaintext channels whose
        // paths are set, and all are closed when the block ends. A null stream is allowed and is
        // skipped on close.
        try (
                InputStream trustCertCollectionInputStream = channelProperties.getTrustCertCollectionInputStream(resourceLoader);
                InputStream certChainInputStream = channelProperties.getCertChainInputStream(resourceLoader);
                InputStream privateKeyInputStream = channelProperties.getPrivateKeyInputStream(resourceLoader);
                InputStream trustStoreInputStream = channelProperties.getTrustStoreInputStream(resourceLoader)
        ) {
            if (channelProperties.isTls()) {

                SslContextBuilder sslContextBuilder = GrpcSslContexts.forClient();

                // Trust sources are tried in a fixed order: trust store, then certificate
                // collection, then trust-all. The first one present wins and the others are
                // ignored.
                if (trustStoreInputStream != null) {
                    // The reader gets a supplier that opens a new stream; the stream already open
                    // here only serves as the presence test. A null password or type is passed on
                    // as null.
                    KeystoreReader keystoreReader = new KeystoreReader(
                            () -> channelProperties.getTrustStoreInputStream(resourceLoader),
                            Optional.ofNullable(channelProperties.getTrustStorePassword()).map(String::toCharArray).orElse(null),
                            Optional.ofNullable(channelProperties.getTrustStoreType()).map(KeystoreReader.SupportedKeyStore::valueOf).orElse(null));

                    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    trustManagerFactory.init(keystoreReader.getKeyStore());
                    sslContextBuilder.trustManager(trustManagerFactory);
                } else if (trustCertCollectionInputStream != null) {
                    sslContextBuilder.trustManager(trustCertCollectionInputStream);
                } else if (channelProperties.isTrustAll()) {
                    // Accepts any server certificate without verifying it.
                    sslContextBuilder.trustManager(InsecureTrustManagerFactory.INSTANCE);
                } else {
                    throw new ChannelCreationException("Unable to configure TLS. Missing trust certificate. Please set 'trustCertCollection' property, turn on trust-all or turn off TLS.");
                }
                // Client certificate and key are both required; having only one stops creation
                // rather than falling back to one-way TLS.
                if (channelProperties.isMtls()) {
                    if (certChainInputStream != null && privateKeyInputStream != null) {
                        sslContextBuilder.keyManager(certChainInputStream, privateKeyInputStream);
                    } else {
                        throw new ChannelCreationException("Unable to configure mTLS. Please set 'certChain' and 'privateKey' property or turn off mTLS.");
                    }
                }
                nettyChannelBuilder.sslContext(sslContextBuilder.build());
            } else {
                // The mtls flag and all trust settings are ignored on this path.
                nettyChannelBuilder.usePlaintext();
            }
            Optional<Long> maxMessageSize = channelProperties.getMaxMessageSize();
            // Clamps the limit into int range: 5000000000 becomes 2147483647 and -1 becomes 0. The
            // result is the largest inbound message, in bytes, that the channel accepts.
            maxMessageSize.ifPresent(size -> nettyChannelBuilder.maxInboundMessageSize((int) Math.min(Integer.MAX_VALUE, Math.max(0, size))));

            return nettyChannelBuilder.intercept(interceptors).build();
        } catch (IOException | NoSuchAlgorithmException | KeyStoreException e) {
            throw new ChannelCreationException(e);
        }
    }

    /**
     * Shuts down every cached channel and empties the map; shutdown does not wait for calls
     * already in progress.
     */
    public static void clear() {
        channels.forEach((k,v) -> v.shutdown());
        channels.clear();
    }

    public static void removeChannel(ChannelConfiguration channelProperties) {
        // Holding the map's lock makes shutdown and removal a single step with respect to other
        // removeChannel calls. getChannel does not take this lock and relies on its own shut-down
        // check.
        synchronized (channels) {
            ManagedChannel managedChannel = channels.get(channelProperties);
            if (managedChannel != null) {
                managedChannel.shutdown();
                channels.remove(channelProperties);
            }
        }
    }

    /**
     * For host "localhost" and port 9090 this gives "localhost:9090", which
     * NettyChannelBuilder.forTarget then resolves.
     */
    private static String toUri(String hostname, int port) {
        return String.format("%s:%d", hostname, port);
    }

    /**
     * Throws even when reached through reflection, so no instance can exist.
     */
    private GRpcChannelRegistrar() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Maps a resource path to an open stream, or to null when the resource is absent; a null
     * result is treated the same as an unset path.
     */
    @FunctionalInterface
    public interface ResourceLoader extends Function<String, InputStream> {

    }

    /**
     * Unchecked so that it can escape the computeIfAbsent mapping function, which cannot throw
     * checked exceptions.
     */
    public static class ChannelCreationException extends RuntimeException {
        public ChannelCreationException(Exception e) {
            super(e);
        }

        public ChannelCreationException(String message) {
            super(message);
        }
    }

}

/*
 * Binds one fixed configuration to the shared channel registrar. provideChannel returns the
 * registrar's cached channel, creating it on first use, and close shuts that channel down and
 * removes it, so a later provideChannel builds a new one.
 */
package com.garnolor.lib.grpc.client;

import io.grpc.ClientInterceptor;
import io.grpc.ManagedChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Builder;
import lombok.Singular;

public class GRpcChannelProviderImpl implements GRpcChannelProvider {

    private final ChannelConfiguration channelConfiguration;
    private final GRpcChannelRegistrar.ResourceLoader resourceLoader;
    private final List<ClientInterceptor> interceptors;

    @Builder
    public GRpcChannelProviderImpl(ChannelConfiguration channelConfiguration, GRpcChannelRegistrar.ResourceLoader resourceLoader, @Singular List<ClientInterceptor> interceptors) {
        this.interceptors = interceptors == null ? List.of(): new ArrayList<>(interceptors);
        this.channelConfiguration = channelConfiguration;
        this.resourceLoader = resourceLoader;
    }

    /**
     * Plaintext shortcut whose loader returns null for every path, which the stream getters treat
     * as absent.
     */
    public GRpcChannelProviderImpl(String host, int port) {
        this.channelConfiguration = new ChannelConfiguration(host, port);
        this.resourceLoader = path -> null;
        this.interceptors = Collections.emptyList();
    }

    @Override
    public ManagedChannel provideChannel() throws GRpcClientException {
        return GRpcChannelRegistrar.getChannel(channelConfiguration, resourceLoader, interceptors);
    }

    /**
     * Channels are keyed by configuration, so this also closes the channel for any other provider
     * holding an equal configuration.
     */
    @Override
    public void close() {
        GRpcChannelRegistrar.removeChannel(channelConfiguration);
    }

    public ChannelConfiguration getChannelConfiguration() {
        return channelConfiguration;
    }
}

/*
 * Builds an OkHttpClient from an OkHttpClientConfig and applies only the settings that are
 * non-null. provide sets the timeouts, adds a ContextInterceptor when a context supplier is given,
 * and installs an SSL socket factory when TLS is on. That factory's trust manager either accepts
 * every certificate or comes from trustManager, which reads the configured trust store through the
 * injected resourceLoader. Any failure during TLS setup is wrapped in an
 * OkHttpClientProviderException that names the client.
 */
package com.garnolor.lib.http;

import com.garnolor.lib.http.interceptor.ContextInterceptor;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import lombok.AllArgsConstructor;

import okhttp3.OkHttpClient;

/**
 * Creates {@link OkHttpClient} instances from {@link OkHttpClientConfig}.
 */
@AllArgsConstructor
public class OkHttpClientProviderImpl {

	/**
	 * Turns a trust-store location string into an open stream; trustManager closes each stream it
	 * receives.
	 */
	private final Function<String, InputStream> resourceLoader;

	public OkHttpClient provide(OkHttpClientConfig config) throws OkHttpClientProviderException {
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		OkHttpClientConfig.Properties props = config.getProperties();
		// When properties are missing, or a single timeout is null, OkHttp's own defaults stay in
		// place.
		if (props != null) {
			if (props.getConnectTimeout() != null) {
				builder.connectTimeout(props.getConnectTimeout(), TimeUnit.MILLISECONDS);
			}
			if (props.getReadTimeout() != null) {
				builder.readTimeout(props.getReadTimeout(), TimeUnit.MILLISECONDS);
			}
			if (props.getWriteTimeout() != null) {
				builder.writeTimeout(props.getWriteTimeout(), TimeUnit.MILLISECONDS);
			}
		}
		if (config.getContextSupplier() != null) {
			builder.addInterceptor(new ContextInterceptor(config.getContextSupplier()));
		}
		OkHttpClientConfig.TlsConfig tls = config.getTlsConfig();
		if (tls != null && Boolean.TRUE.equals(tls.getOn())) {
			try {
				boolean trustAll = Boolean.TRUE.equals(tls.getTrustAll());
				// Example: trustAll TRUE selects TrustAllManager and also turns off the hostname
				// check below. A null or false value uses the store-based manager instead.
				X509TrustManager trustManager = trustAll ? new TrustAllManager() : trustManager(tls);
				// The protocol falls back to "TLSv1.2" when none is set. No key managers are
				// passed, so the client presents no certificate of its own.
				SSLContext sslContext = SSLContext.getInstance(tls.getProtocol() != null ? tls.getProtocol() : "TLSv1.2");
				sslContext.init(null, new TrustManager[]{trustManager}, null);
				// OkHttp takes the trust manager together with the socket factory built from it.
				builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
				if (trustAll) {
					builder.hostnameVerifier((hostname, session) -> true);
				}
			} catch (Exception e) {
				throw new OkHttpClientProviderException("Failed to set up TLS of http client " + config.getName(), e);
			}
		}
		return builder.build();
	}

	private X509TrustManager trustManager(OkHttpClientConfig.TlsConfig tls) throws Exception {
		KeyStore trustStore = null;
		// With no trust-store location, the factory is initialised with null, which selects the
		// JDK's default trusted certificates.
		if (tls.getTrustStore() != null) {
			trustStore = KeyStore.getInstance(tls.getTrustStoreType() != null ? tls.getTrustStoreType() : "PKCS12");
			try (InputStream in = resourceLoader.apply(tls.getTrustStore())) {
				// A missing password is passed to load as null.
				trustStore.load(in, tls.getTrustStorePassword() != null ? tls.getTrustStorePassword().toCharArray() : null);
			}
		}
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(trustStore);
		// The first X509TrustManager the factory offers is returned; trust managers of other kinds
		// are skipped.
		for (TrustManager manager : factory.getTrustManagers()) {
			if (manager instanceof X509TrustManager) {
				return (X509TrustManager) manager;
			}
		}
		throw new IllegalStateException("No X509TrustManager available");
	}

	/**
	 * Accepts any client or server chain without checking it and lists no accepted issuers;
	 * provide uses it only when trustAll is TRUE.
	 */
	private static class TrustAllManager implements X509TrustManager {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}

}

/*
 * Builds the gRPC server's Netty SslContext either from a key store or from a PEM certificate
 * chain and private key, all read through a ResourceAccessor. Before that, getSslContext may
 * create a self-signed certificate and key and write them to the chain and key paths, so the file
 * branch then reads them back. When keyStore is set, the key-store branch returns first and the
 * chain and key paths are never read. Both branches apply the optional trust collection and the
 * mTls client-auth setting, then pass the builder through GrpcSslContexts.configure.
 */
package com.garnolor.lib.grpc.server.core.tls

import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory
import com.garnolor.lib.securityutil.pki.CertificateFactory
import com.garnolor.lib.securityutil.pki.KeystoreReader
import com.garnolor.lib.securityutil.pki.KeystoreReader.KeystoreStreamProvider
import com.garnolor.lib.securityutil.pki.KeystoreReader.SupportedKeyStore
import io.grpc.netty.GrpcSslContexts
import io.netty.handler.ssl.SslContext
import io.netty.handler.ssl.SslContextBuilder
import io.netty.handler.ssl.util.InsecureTrustManagerFactory
import java.io.FileWriter
import java.net.InetAddress
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.time.Instant
import java.time.temporal.ChronoUnit
import javax.net.ssl.KeyManagerFactory

class DefaultSslContextProvider(
    private val resourceAccessor: ResourceAccessor,
    private val tlsProperties: TlsProperties
) : SslContextProvider {

    private val log = SemanticLoggerFactory.getLogger(DefaultSslContextProvider::class.java)

    override fun getSslContext(): SslContext {
        if (shouldGenerateCertificates()) {
            // Generation runs only when both files are missing, no key store is set and generation
            // is allowed.
            generateAndSaveCertificates()
            log.messageId("grpc-auth-ssl-generating-key")
                .param("certChain", tlsProperties.certChain)
                .param("privateKey", tlsProperties.privateKey)
                .info()
        }

        if (tlsProperties.keyStore != null) {
            // The lambda opens the key-store resource only when the reader invokes the provider.
            val keystoreProvider = KeystoreStreamProvider { resourceAccessor.getInputStream(tlsProperties.keyStore) }
            val password = tlsProperties.keyStorePassword?.toCharArray()
            // valueOf throws IllegalArgumentException unless the text exactly matches a
            // SupportedKeyStore constant name.
            val type = tlsProperties.keyStoreType?.let { SupportedKeyStore.valueOf(it) }
            val keyStoreReader = KeystoreReader(keystoreProvider, password, type)
            // the key password defaults to the key store password
            val keyPassword = tlsProperties.keyPassword ?: tlsProperties.keyStorePassword

            val sslContextBuilder: SslContextBuilder
            // With an alias, only that entry's key and certificate are used; without one, the
            // KeyManagerFactory chooses among all entries.
            if (tlsProperties.keyAlias != null) {
                val key = keyStoreReader.getKey(
                    tlsProperties.keyAlias,
                    keyPassword?.toCharArray()
                )
                    .orElseThrow { IllegalStateException("Keystore alias ${tlsProperties.keyAlias} not found.") } as PrivateKey
                // The chain holds only the alias's own certificate; an empty certificate result
                // makes get() throw.
                val keyChain = arrayOf(
                    keyStoreReader.getCertificate(tlsProperties.keyAlias)
                        .get() as X509Certificate
                )
                sslContextBuilder = SslContextBuilder.forServer(key, tlsProperties.keyPassword, *keyChain)
            } else {
                val keyManagerFactory: KeyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                // This single password must unlock every key entry in the store.
                keyManagerFactory.init(keyStoreReader.keyStore, keyPassword?.toCharArray())
                sslContextBuilder = SslContextBuilder.forServer(keyManagerFactory)
            }
            // isTrustAll is not consulted in the key-store branch.
            if (tlsProperties.trustCertCollection != null) {
                resourceAccessor.getInputStream(tlsProperties.trustCertCollection).use { sslContextBuilder.trustManager(it) }
            }
            sslContextBuilder.clientAuth(tlsProperties.mTls)
            return GrpcSslContexts.configure(sslContextBuilder).build()
        }

        // The nested use blocks keep both streams open until build() has run, then close them even
        // if building fails.
        return resourceAccessor.getInputStream(tlsProperties.certChain).use { certChainInputStream ->
            resourceAccessor.getInputStream(tlsProperties.privateKey).use { privateKeyInputStream ->
                val sslContextBuilder = SslContextBuilder.forServer(certChainInputStream, privateKeyInputStream)
                log.messageId("grpc-auth-ssl-configuration")
                    .param("certChain", tlsProperties.certChain)
                    .param("privateKey", tlsProperties.privateKey)
                    .info()

                // A trust collection takes precedence over isTrustAll; with neither, no trust
                // manager is set here.
                if (tlsProperties.trustCertCollection != null) {
                    resourceAccessor.getInputStream(tlsProperties.trustCertCollection).use { trustCertCollectionInputStream ->
                        sslContextBuilder.trustManager(trustCertCollectionInputStream)
                        log.messageId("grpc-auth-ssl-trust-configuration")
                            .param("trustCollection", tlsProperties.trustCertCollection)
                            .info()
                    }
                } else if (tlsProperties.isTrustAll) {
                    // This trust manager accepts any client certificate without verifying it.
                    sslContextBuilder.trustManager(InsecureTrustManagerFactory.INSTANCE)
                }

                sslContextBuilder.clientAuth(tlsProperties.mTls)

                GrpcSslContexts.configure(sslContextBuilder).build()
            }
        }
    }

    /**
     * All four conditions must hold: for example, a missing key file next to an existing chain
     * gives false, so getSslContext tries to read the missing file and fails there.
     */
    internal fun shouldGenerateCertificates(): Boolean {
        return resourceAccessor.isNonExistentFile(tlsProperties.privateKey) &&
                resourceAccessor.isNonExistentFile(tlsProperties.certChain) &&
                tlsProperties.keyStore == null &&
                tlsProperties.isAllowGenerate
    }

    internal fun generateAndSaveCertificates() {
        // A configured hostName wins; otherwise the local host lookup is used, and it can throw
        // UnknownHostException.
        val hostName = tlsProperties.hostName ?: InetAddress.getLocalHost().canonicalHostName

        // Self-signed certificate valid for one year
        val certificateRequest = CertificateFactory.buildCertificate()
            .notBefore(Instant.now())
            .notAfter(Instant.now().plus(365, ChronoUnit.DAYS))
            .sigAlg("SHA256WithRSA")
            .certificateIdentity()
            .dName("CN=$hostName")
            .certificateKey()
            .generate()
            .selfSigned()
        val certificate = certificateRequest.createCertificate()

        // FileWriter overwrites an existing file and throws if the parent directory does not
        // exist.
        FileWriter(resourceAccessor.getAbsolutePath(tlsProperties.certChain)).use { certWriter ->
            certificate.saveCertificate(certWriter)
        }

        FileWriter(resourceAccessor.getAbsolutePath(tlsProperties.privateKey)).use { pkWriter ->
            certificate.savePrivateKey(pkWriter)
        }
    }
}

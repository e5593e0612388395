/*
 * Opens a keystore from a caller-supplied stream by trying one or more keystore types in order
 * until one loads, then returns keys and certificates from it by alias. Each constructor picks the
 * candidate types and hands off to tryOpen, which asks the stream provider for a fresh stream for
 * every candidate, so the provider must be able to supply the data more than once. Failures for
 * each type are collected as suppressed exceptions on one PkiException, which is thrown only if no
 * type loads. Stream errors and unrecoverable-key failures stop the search at once.
 */
package com.garnolor.lib.securityutil.pki;

import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KeystoreReader {
    /**
     * Three placeholders in order: keystore type name, provider name, underlying error message.
     */
    private static final String UNABLE_OPEN_KEYSTORE_MESSAGE_TEMPLATE = "Unable to open keystore(suggested type: %s, " +
            "provider: %s): %s";
    private final KeyStore keyStore;

    /**
     * Called once per keystore type tried; each call should return a new stream positioned at the
     * start, because the previous stream is closed after each attempt.
     */
    @FunctionalInterface
    public interface KeystoreStreamProvider {
        InputStream provide() throws IOException;
    }

    public enum SupportedKeyStore implements KeystoreType {
        /**
         * A null provider makes createKeystoreInstance use the default JCA lookup for the type
         * name, while the Bouncy Castle entries build a new provider instance on every call.
         */
        JCEKS("JCEKS", () -> null),
        JKS("JKS", () -> null),
        BKS("BKS", BouncyCastleProvider::new),
        UBER("UBER", BouncyCastleProvider::new),
        BCKFS("BCFKS", BouncyCastleProvider::new),
        PKCS12("PKCS12", () -> null);

        private final String typeName;
        private final Supplier<Provider> providerFactory;

        @Override
        public KeyStore createKeystoreInstance() {
            final Provider provider = providerFactory.get();
            try {
                if (provider == null) {
                    return KeyStore.getInstance(typeName);
                }
                return KeyStore.getInstance(typeName, provider);
            } catch (KeyStoreException e) {
                String providerName = provider == null ? "java default" : provider.getName();
                throw new PkiException(String.format(UNABLE_OPEN_KEYSTORE_MESSAGE_TEMPLATE, typeName, providerName, e.getMessage()));
            }
        }

        SupportedKeyStore(String typeName, Supplier<Provider> providerFactory) {
            this.typeName = typeName;
            this.providerFactory = providerFactory;
        }
    }

    @FunctionalInterface
    public interface KeystoreType {
        KeyStore createKeystoreInstance();
    }

    public KeystoreReader(KeystoreStreamProvider keystoreStreamProvider, char[] keystorePassword) {
        // Tries every supported type in declaration order, JCEKS first and PKCS12 last.
        this(keystoreStreamProvider, keystorePassword, Arrays.asList(SupportedKeyStore.values()));
    }

    public KeystoreReader(KeystoreStreamProvider keystoreStreamProvider, char[] keystorePassword, SupportedKeyStore keystoreType) {
        // A null type behaves exactly like the two-argument constructor.
        this(keystoreStreamProvider, keystorePassword,
                keystoreType == null? Arrays.asList(SupportedKeyStore.values()) : Collections.singletonList(keystoreType));
    }

    public KeystoreReader(KeystoreStreamProvider keystoreStreamProvider, char[] keystorePassword, Iterable<KeystoreType> keystoreTypes) {
        // A null password is replaced by an empty array before any load attempt.
        keyStore = tryOpen(keystoreTypes, keystoreStreamProvider, keystorePassword == null ? new char[0] : keystorePassword);
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public Optional<Key> getKey(String alias) {
        return getKey(alias, new char[0]);
    }

    public Optional<Key> getKey(String alias, char[] keyPassword) {
        // Null is treated like the one-argument overload, as an empty password.
        if (keyPassword == null) {
            keyPassword = new char[0];
        }

        try {
            // KeyStore.getKey returns null when the alias is missing or is not a key entry, which
            // becomes an empty Optional; a wrong password or algorithm problem is wrapped in
            // PkiException.
            return Optional.ofNullable(keyStore.getKey(alias, keyPassword));
        } catch (Exception e) {
            throw new PkiException("Unable to load key.", e);
        }
    }

    public Optional<Certificate> getCertificate(String alias) {
        try {
            return Optional.ofNullable(keyStore.getCertificate(alias));
        } catch (Exception e) {
            throw new PkiException("Unable to load certificate.", e);
        }
    }

    private KeyStore tryOpen(Iterable<KeystoreType> keystoreTypes, KeystoreStreamProvider keystoreStreamProvider, char[] keystorePassword) {
        // Created up front as the collector of failures; for an empty iterable it is thrown with
        // no suppressed causes.
        PkiException pkiException = new PkiException("Unsupported keystore type.");
        for (KeystoreType supportedKeyStore : keystoreTypes) {
            try (InputStream keystoreStream = keystoreStreamProvider.provide()) {
                Optional<KeyStore> keystoreInstance = createKeyStoreInstance(pkiException, supportedKeyStore);
                if (keystoreInstance.isPresent() && loadKeystore(keystoreStream, keystorePassword, keystoreInstance.get(), pkiException)) {
                    return keystoreInstance.get();
                }
            } catch (IOException e) {
                // Reached only when provide or close fails, since loadKeystore catches its own
                // IOExceptions; this ends the search instead of trying further types.
                throw new PkiException("Unable to open key store.", e);
            }
        }
        throw pkiException;
    }

    private boolean loadKeystore(InputStream keystoreResource, char[] keystorePassword, KeyStore keystoreInstance, PkiException sink) {
        Function<Exception, PkiException> createPkiException = error ->
                new PkiException(String.format(UNABLE_OPEN_KEYSTORE_MESSAGE_TEMPLATE, keystoreInstance.getType(),
                        keystoreInstance.getProvider().getName(), error.getMessage()), error);

        try {
            keystoreInstance.load(keystoreResource, keystorePassword);
            return true;
        } catch (IOException e) {
            // KeyStore.load reports a wrong password as an IOException caused by
            // UnrecoverableKeyException, so it is thrown immediately rather than recorded.
            if (e.getCause() instanceof UnrecoverableKeyException) {
                // considered fatal
                throw createPkiException.apply(e);
            }

            // record the failure and let the next keystore type be tried
            sink.addSuppressed(createPkiException.apply(e));
        } catch (Exception e) {
            // Any other failure, such as a format mismatch, is recorded, and returning false moves
            // tryOpen to the next type.
            sink.addSuppressed(createPkiException.apply(e));
        }
        return false;
    }

    private Optional<KeyStore> createKeyStoreInstance(PkiException sink, KeystoreType supportedKeyStore) {
        try {
            // Only PkiException is caught, so any other runtime exception escapes the constructor.
            return Optional.of(supportedKeyStore.createKeystoreInstance());
        } catch (PkiException e) {
            sink.addSuppressed(e);
            return Optional.empty();
        }
    }
}

/*
 * Builds signed X.509 version 3 certificates with Bouncy Castle through a fixed chain of fluent
 * stages, then writes the certificate and a private key as PEM. buildCertificate() starts the
 * chain. When moving on, each stage builder freezes its values into an immutable step object,
 * stores it in one shared mutable CertificateRequestBuilder, and hands that same builder to the
 * next stage. The stages run in this order: validity and signature algorithm, subject name,
 * subject keys, signer name, signer keys. The finished CertificateRequest signs with the signer's
 * private key in createCertificate() and returns a Certificate holding both the request and the
 * X509Certificate.
 */
package com.garnolor.lib.securityutil.pki;

import java.io.IOException;
import java.io.Writer;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.Value;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaMiscPEMGenerator;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.io.pem.PemWriter;

/**
 * Holds only nested types and the static buildCertificate entry point, with no instance state of
 * its own.
 */
public class CertificateFactory {

    /**
     * Distinguished-name holder shared by the subject and signer stages. Lombok supplies getDName,
     * a one-argument constructor, and equals, hashCode and toString based on the name alone.
     */
    @Getter
    @EqualsAndHashCode
    @ToString
    @AllArgsConstructor
    private abstract static class CertificateIdentity {

        /**
         * Kept as a string and parsed only in toX500Name, so a malformed name goes unnoticed until
         * createCertificate runs.
         */
        String dName;

        /**
         * Builds a new X500Name from dName on each call; createCertificate uses it for both issuer
         * and subject.
         */
        X500Name toX500Name() throws IOException {
            return new X500Name(dName);
        }
    }

    @Value
    @Builder
    public static class CertificateStep {

        /**
         * Converted with Date.from in createCertificate, so it must be non-null by then.
         */
        Instant notBefore;
        Instant notAfter;
        /**
         * JCA signature algorithm name given to JcaContentSignerBuilder, for example
         * SHA256withRSA. It must suit the signer's private key type, or createCertificate fails.
         */
        String sigAlg;

        /**
         * Lombok adds notBefore, notAfter, sigAlg and build here. Because those setters return
         * this type, they satisfy CertificateBuilder's covariant return types.
         */
        private static class CertificateStepBuilder implements CertificateBuilder {

            public CertificateIdentityBuilder certificateIdentity() {
                // Creates a fresh CertificateRequestBuilder on each call, so calling this twice on
                // one builder starts two independent chains sharing only the built
                // CertificateStep.
                return CertificateIdentityStep.builder(CertificateRequest.builder().certificateStep(build()));
            }
        }
    }

    /**
     * Subject key stage. The public key is embedded in the certificate; the private key is kept
     * only so savePrivateKey can write it later.
     */
    @Value
    public static class CertificateKeyStep {

        PublicKey publicKey;
        PrivateKey privateKey;

        /**
         * Package-private, so outside the package instances come only from the stage builder.
         */
        CertificateKeyStep(PublicKey publicKey, PrivateKey privateKey) {
            this.publicKey = publicKey;
            this.privateKey = privateKey;
        }

        private static CertificateKeyStepBuilder builder(
                CertificateRequest.CertificateRequestBuilder certificateRequestBuilder) {
            return new CertificateKeyStepBuilder(certificateRequestBuilder);
        }

        private static class CertificateKeyStepBuilder implements KeyBuilder {
            private PublicKey publicKey;
            private PrivateKey privateKey;
            /**
             * The shared request builder from earlier stages; this stage adds its own step only
             * when signerIdentity is called.
             */
            private CertificateRequest.CertificateRequestBuilder certificateRequestBuilder;

            public CertificateKeyStepBuilder(CertificateRequest.CertificateRequestBuilder certificateRequestBuilder) {
                this.certificateRequestBuilder = certificateRequestBuilder;
            }

            /**
             * Freezes the current keys into a CertificateKeyStep, records it on the shared builder
             * and moves on to the signer name. A key that was never set stays null.
             */
            public SignerIdentityBuilder signerIdentity() {
                return SignerIdentityStep.builder(certificateRequestBuilder.certificateKeyStep(build()));
            }

            /**
             * Sets both halves from the pair before advancing, overwriting anything set earlier
             * through publicKey or privateKey.
             */
            public SignerIdentityBuilder fromKeyPair(KeyPair keyPair) {
                return privateKey(keyPair.getPrivate()).publicKey(keyPair.getPublic()).signerIdentity();
            }

            /**
             * Takes a pair from RsaKeyPairGenerator with its default settings and advances in one
             * call.
             */
            public SignerIdentityBuilder generate() {
                return fromKeyPair(RsaKeyPairGenerator.generateKeyPair());
            }

            public SignerIdentityBuilder generate(int keySize) {
                return fromKeyPair(RsaKeyPairGenerator.generateKeyPair(keySize));
            }

            /**
             * Passes the chosen size and random source through to RsaKeyPairGenerator, then
             * advances as fromKeyPair does.
             */
            public SignerIdentityBuilder generate(int keySize, SecureRandom secureRandom) {
                return fromKeyPair(RsaKeyPairGenerator.generateKeyPair(keySize, secureRandom));
            }

            public CertificateKeyStepBuilder publicKey(PublicKey publicKey) {
                this.publicKey = publicKey;
                return this;
            }

            public CertificateKeyStepBuilder privateKey(PrivateKey privateKey) {
                this.privateKey = privateKey;
                return this;
            }

            public CertificateKeyStep build() {
                return new CertificateKeyStep(publicKey, privateKey);
            }

            @Override
            public String toString() {
                return "CertificateFactory.CertificateKeyStep.CertificateKeyStepBuilder(publicKey=" + publicKey
                        + ", privateKey=" + privateKey + ")";
            }
        }
    }

    /**
     * Subject name stage; its private constructor means instances come only from its builder.
     */
    public static class CertificateIdentityStep extends CertificateIdentity {

        private CertificateIdentityStep(String dName) {
            super(dName);
        }

        private static CertificateIdentityStepBuilder builder(
                CertificateRequest.CertificateRequestBuilder certificateRequestBuilder) {
            return new CertificateIdentityStepBuilder(certificateRequestBuilder);
        }

        private static class CertificateIdentityStepBuilder implements CertificateIdentityBuilder {
            private String dName;
            private CertificateRequest.CertificateRequestBuilder certificateRequestBuilder;

            public CertificateIdentityStepBuilder(
                    CertificateRequest.CertificateRequestBuilder certificateRequestBuilder) {
                this.certificateRequestBuilder = certificateRequestBuilder;
            }

            /**
             * Records the subject name on the shared builder and moves to the subject key stage;
             * the name stays null if dName was never called.
             */
            public KeyBuilder certificateKey() {
                return CertificateKeyStep.builder(certificateRequestBuilder.certificateIdentityStep(build()));
            }

            public CertificateIdentityStepBuilder dName(String dName) {
                this.dName = dName;
                return this;
            }

            public CertificateIdentityStep build() {
                return new CertificateIdentityStep(dName);
            }

            @Override
            public String toString() {
                return "CertificateFactory.CertificateIdentityStep.CertificateIdentityStepBuilder(dName=" + dName + ")";
            }
        }
    }

    /**
     * Issuer name stage; its name becomes the certificate's issuer in createCertificate.
     */
    public static class SignerIdentityStep extends CertificateIdentity {

        private SignerIdentityStep(String dName) {
            super(dName);
        }

        private static SignerIdentityStepBuilder builder(
                CertificateRequest.CertificateRequestBuilder certificateRequestBuilder) {
            return new SignerIdentityStepBuilder(certificateRequestBuilder);
        }

        private static class SignerIdentityStepBuilder implements SignerIdentityBuilder {
            private String dName;
            private CertificateRequest.CertificateRequestBuilder certificateRequestBuilder;

            public SignerIdentityStepBuilder(CertificateRequest.CertificateRequestBuilder certificateRequestBuilder) {
                this.certificateRequestBuilder = certificateRequestBuilder;
            }

            /**
             * Records the issuer name and moves to the signer key stage, whose private key signs
             * the certificate.
             */
            public SignerKeyBuilder signerKey() {
                return SignerKeyStep.builder(certificateRequestBuilder.signerIdentityStep(build()));
            }

            /**
             * Shortcut for a self-signed certificate. It copies the subject name into this
             * builder, feeds the subject's own private and public key objects to the signer key
             * stage, and builds the request. The same public key object is reused, so
             * createCertificate's key comparison is true and the certificate is marked as a CA. It
             * reads steps already stored on the shared builder by the earlier stages.
             */
            public CertificateRequest selfSigned() {
                return dName(certificateRequestBuilder.getCertificateIdentityStep().getDName())
                        .signerKey()
                        .privateKey(certificateRequestBuilder
                                .getCertificateKeyStep().getPrivateKey())
                        .publicKey(certificateRequestBuilder.getCertificateKeyStep().getPublicKey())
                        .certificateRequest();
            }

            /**
             * Any name set here before selfSigned is called is replaced by the subject name.
             */
            public SignerIdentityStepBuilder dName(String dName) {
                this.dName = dName;
                return this;
            }

            public SignerIdentityStep build() {
                return new SignerIdentityStep(dName);
            }

            @Override
            public String toString() {
                return "CertificateFactory.SignerIdentityStep.SignerIdentityStepBuilder(dName=" + dName + ")";
            }
        }
    }

    /**
     * Signer key stage. The private key signs the certificate; the public key is used only to
     * decide the BasicConstraints CA flag.
     */
    @Value
    public static class SignerKeyStep {

        PublicKey publicKey;
        PrivateKey privateKey;

        SignerKeyStep(PublicKey publicKey, PrivateKey privateKey) {
            this.publicKey = publicKey;
            this.privateKey = privateKey;
        }

        private static SignerKeyStepBuilder builder(
                CertificateRequest.CertificateRequestBuilder certificateRequestBuilder) {
            return new SignerKeyStepBuilder(certificateRequestBuilder);
        }

        private static class SignerKeyStepBuilder implements SignerKeyBuilder {
            private PublicKey publicKey;
            private PrivateKey privateKey;
            CertificateRequest.CertificateRequestBuilder certificateRequestBuilder;

            public SignerKeyStepBuilder(CertificateRequest.CertificateRequestBuilder certificateRequestBuilder) {
                this.certificateRequestBuilder = certificateRequestBuilder;
            }

            /**
             * Ends the chain. It records the signer keys and builds an immutable
             * CertificateRequest from the five steps on the shared builder.
             */
            public CertificateRequest certificateRequest() {
                return certificateRequestBuilder.signerKeyStep(build()).build();
            }

            /**
             * Sets both signer keys from the pair and finishes. Unless the pair's public key
             * equals the subject's, the certificate is not marked as a CA.
             */
            public CertificateRequest fromKeyPair(KeyPair keyPair) {
                return privateKey(keyPair.getPrivate()).publicKey(keyPair.getPublic()).certificateRequest();
            }

            public CertificateRequest generate() {
                return fromKeyPair(RsaKeyPairGenerator.generateKeyPair());
            }

            /**
             * Finishes with a freshly generated signer pair of the given size, so the signer key
             * differs from the subject key.
             */
            public CertificateRequest generate(int keySize) {
                return fromKeyPair(RsaKeyPairGenerator.generateKeyPair(keySize));
            }

            public CertificateRequest generate(int keySize, SecureRandom secureRandom) {
                return fromKeyPair(RsaKeyPairGenerator.generateKeyPair(keySize, secureRandom));
            }

            public SignerKeyStepBuilder publicKey(PublicKey publicKey) {
                this.publicKey = publicKey;
                return this;
            }

            public SignerKeyStepBuilder privateKey(PrivateKey privateKey) {
                this.privateKey = privateKey;
                return this;
            }

            public SignerKeyStep build() {
                return new SignerKeyStep(publicKey, privateKey);
            }

            @Override
            public String toString() {
                return "CertificateFactory.SignerKeyStep.SignerKeyStepBuilder(publicKey=" + publicKey + ", privateKey="
                        + privateKey + ")";
            }
        }
    }

    @Value
    public static class CertificateRequest {

        CertificateStep certificateStep;
        CertificateIdentityStep certificateIdentityStep;
        CertificateKeyStep certificateKeyStep;
        SignerIdentityStep signerIdentityStep;
        SignerKeyStep signerKeyStep;

        /**
         * Package-private; callers obtain instances only through the stage chain or
         * CertificateRequestBuilder.build.
         */
        CertificateRequest(CertificateStep certificateStep, CertificateIdentityStep certificateIdentityStep,
                CertificateKeyStep certificateKeyStep, SignerIdentityStep signerIdentityStep,
                SignerKeyStep signerKeyStep) {
            this.certificateStep = certificateStep;
            this.certificateIdentityStep = certificateIdentityStep;
            this.certificateKeyStep = certificateKeyStep;
            this.signerIdentityStep = signerIdentityStep;
            this.signerKeyStep = signerKeyStep;
        }

        public static CertificateRequestBuilder builder() {
            return new CertificateRequestBuilder();
        }

        /**
         * Signs and assembles the certificate. The issuer comes from the signer identity, the
         * subject and embedded public key from the certificate identity and key steps, and
         * validity from CertificateStep. A missing step object causes an unwrapped
         * NullPointerException; Bouncy Castle and JCA checked failures are rethrown as
         * PkiException with the cause attached.
         */
        public Certificate createCertificate() {
            try {
            // Throws OperatorCreationException when the algorithm name is unknown or does not fit
            // the private key.
            ContentSigner contentSigner = new JcaContentSignerBuilder(certificateStep.getSigAlg())
                    .build(signerKeyStep.getPrivateKey());

            // The serial is the current System.nanoTime reading turned into a BigInteger through
            // its decimal text; for example, a reading of 987654321 gives serial 987654321.
            JcaX509v3CertificateBuilder certBuilder = new JcaX509v3CertificateBuilder(
                    signerIdentityStep.toX500Name(),
                    new BigInteger(Long.toString(System.nanoTime())),
                    Date.from(certificateStep.notBefore),
                    Date.from(certificateStep.notAfter),
                    certificateIdentityStep.toX500Name(),
                    certificateKeyStep.publicKey);

            // a self-signed certificate is a CA, one signed by another key an end entity
            BasicConstraints basicConstraints = new BasicConstraints(
                    certificateKeyStep.getPublicKey().equals(signerKeyStep.getPublicKey()));
            // Added as critical, so X.509 verifiers that cannot process this extension must reject
            // the certificate.
            certBuilder.addExtension(Extension.basicConstraints, true, basicConstraints);



                // Signing happens in certBuilder.build. The converter then turns Bouncy Castle's
                // holder into a JCA X509Certificate and may throw CertificateException.
                X509Certificate cert = new JcaX509CertificateConverter().getCertificate(certBuilder.build(contentSigner));

                // Keeps a reference to this request so the subject's private key can later be
                // saved from the result.
                return new Certificate(this, cert);
            } catch (OperatorCreationException | IOException | CertificateException e) {
                throw new PkiException("Unable to generate certificate", e);
            }
        }

        /**
         * Mutable accumulator shared by every stage builder in one chain. Each stage writes its
         * own step, and later stages read earlier ones through the getters, as selfSigned does.
         */
        static class CertificateRequestBuilder {
            private CertificateStep certificateStep;
            private CertificateIdentityStep certificateIdentityStep;
            private CertificateKeyStep certificateKeyStep;
            private SignerIdentityStep signerIdentityStep;
            private SignerKeyStep signerKeyStep;

            public CertificateStep getCertificateStep() {
                return certificateStep;
            }

            public CertificateIdentityStep getCertificateIdentityStep() {
                return certificateIdentityStep;
            }

            public CertificateKeyStep getCertificateKeyStep() {
                return certificateKeyStep;
            }

            public SignerIdentityStep getSignerIdentityStep() {
                return signerIdentityStep;
            }

            public SignerKeyStep getSignerKeyStep() {
                return signerKeyStep;
            }

            public CertificateRequestBuilder certificateStep(CertificateStep certificateStep) {
                this.certificateStep = certificateStep;
                return this;
            }

            public CertificateRequestBuilder certificateIdentityStep(CertificateIdentityStep certificateIdentityStep) {
                this.certificateIdentityStep = certificateIdentityStep;
                return this;
            }

            public CertificateRequestBuilder certificateKeyStep(CertificateKeyStep certificateKeyStep) {
                this.certificateKeyStep = certificateKeyStep;
                return this;
            }

            public CertificateRequestBuilder signerIdentityStep(SignerIdentityStep signerIdentityStep) {
                this.signerIdentityStep = signerIdentityStep;
                return this;
            }

            public CertificateRequestBuilder signerKeyStep(SignerKeyStep signerKeyStep) {
                this.signerKeyStep = signerKeyStep;
                return this;
            }

            /**
             * Uses whatever steps are set without checking them, so a null step fails only later,
             * in createCertificate.
             */
            public CertificateRequest build() {
                return new CertificateRequest(certificateStep, certificateIdentityStep, certificateKeyStep,
                        signerIdentityStep, signerKeyStep);
            }

            @Override
            public String toString() {
                return "CertificateFactory.CertificateRequest.CertificateRequestBuilder(certificateStep="
                        + certificateStep + ", certificateIdentityStep=" + certificateIdentityStep
                        + ", certificateKeyStep=" + certificateKeyStep + ", signerIdentityStep=" + signerIdentityStep
                        + ", signerKeyStep=" + signerKeyStep + ")";
            }
        }
    }

    /**
     * Returns the Lombok-generated CertificateStep builder typed as CertificateBuilder, so callers
     * see only the staged interfaces.
     */
    public static CertificateBuilder buildCertificate() {
        return CertificateStep.builder();
    }

    /**
     * In each stage interface, setters return the same stage and only the advancing methods change
     * type, so the compiler rejects calls made out of order.
     */
    public interface CertificateBuilder {
        CertificateBuilder notBefore(Instant notBefore);

        CertificateBuilder notAfter(Instant notAfter);

        CertificateBuilder sigAlg(String sigAlg);

        CertificateIdentityBuilder certificateIdentity();
    }

    public interface CertificateIdentityBuilder {
        CertificateIdentityBuilder dName(String dName);

        KeyBuilder certificateKey();
    }

    /**
     * The two key setters return this stage; every other method completes the subject keys and
     * returns the signer name stage.
     */
    public interface KeyBuilder {
        KeyBuilder publicKey(PublicKey key);

        KeyBuilder privateKey(PrivateKey key);

        SignerIdentityBuilder signerIdentity();

        SignerIdentityBuilder fromKeyPair(KeyPair keyPair);

        SignerIdentityBuilder generate();

        SignerIdentityBuilder generate(int keySize);

        SignerIdentityBuilder generate(int keySize, SecureRandom secureRandom);
    }

    /**
     * selfSigned skips the signer key stage entirely and returns the finished request directly.
     */
    public interface SignerIdentityBuilder {
        SignerIdentityBuilder dName(String dName);

        SignerKeyBuilder signerKey();

        CertificateRequest selfSigned();
    }

    /**
     * Every method except the two setters finishes the chain and returns a CertificateRequest.
     */
    public interface SignerKeyBuilder {
        SignerKeyBuilder publicKey(PublicKey key);

        SignerKeyBuilder privateKey(PrivateKey key);

        CertificateRequest certificateRequest();

        CertificateRequest fromKeyPair(KeyPair keyPair);

        CertificateRequest generate();

        CertificateRequest generate(int keySize);

        CertificateRequest generate(int keySize, SecureRandom secureRandom);
    }


    /**
     * Result of createCertificate, pairing the request with the signed certificate; the save
     * methods write PEM text to a caller-supplied Writer.
     */
    @Value
    public static class Certificate {
        CertificateRequest certificateRequest;

        X509Certificate x509Certificate;

        /**
         * Saves the subject's private key, not the signer's, so for a certificate signed by
         * another key the signing key is not written.
         */
        public void savePrivateKey(Writer writer) {
            savePrivateKey(writer, certificateRequest.getCertificateKeyStep().getPrivateKey());
        }

        /**
         * Accepts any private key, not only one from this certificate's request.
         */
        public void savePrivateKey(Writer writer, PrivateKey privateKey) {
            try {

                PemWriter pemWriter = new PemWriter(writer);
                // Passing a null encryptor yields an unencrypted PKCS#8 PEM block.
                pemWriter.writeObject(new JcaPKCS8Generator(privateKey, null).generate());
                pemWriter.flush();
                // PemWriter is a BufferedWriter, so closing it also closes the caller's Writer,
                // and nothing more can be written to it afterwards.
                pemWriter.close();

            } catch (IOException e) {
                // Only I/O failures are caught here, and they are rethrown as PkiException with
                // the cause attached.
                throw new PkiException("Unable to save private key", e);
            }
        }

        /**
         * Writes the certificate produced by createCertificate for this object.
         */
        public void saveCertificate(Writer writer) {
            saveCertificate(writer, x509Certificate);
        }

        /**
         * Accepts any X509Certificate, not only this object's, and emits it as a PEM CERTIFICATE
         * block.
         */
        public void saveCertificate(Writer writer, X509Certificate certificate) {
            try {

                PemWriter pemWriter = new PemWriter(writer);
                pemWriter.writeObject(new JcaMiscPEMGenerator(certificate));
                pemWriter.flush();
                // As in savePrivateKey, this close also closes the caller's Writer.
                pemWriter.close();

            } catch (IOException e) {
                throw new PkiException("Unable to save certificate", e);
            }
        }

    }

}

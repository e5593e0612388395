package com.garnolor.lib.securityutil.pki;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.junit.jupiter.api.Test;

class PkiTest {

    private static final char[] PASSWORD = "changeit".toCharArray();

    private static CertificateFactory.KeyBuilder certificate(String dName) {
        return CertificateFactory.buildCertificate()
                .notBefore(Instant.now().minus(1, ChronoUnit.MINUTES))
                .notAfter(Instant.now().plus(1, ChronoUnit.DAYS))
                .sigAlg("SHA256withRSA")
                .certificateIdentity().dName(dName)
                .certificateKey();
    }

    @Test
    void selfSignedAndSignedCertificatesSurvivePem() throws Exception {
        KeyPair caKeys = RsaKeyPairGenerator.generateKeyPair();
        X509Certificate ca = certificate("CN=ca").fromKeyPair(caKeys).selfSigned().createCertificate().getX509Certificate();
        ca.verify(caKeys.getPublic());
        assertEquals(ca.getSubjectX500Principal(), ca.getIssuerX500Principal());
        assertEquals(Integer.MAX_VALUE, ca.getBasicConstraints());

        CertificateFactory.Certificate leaf = certificate("CN=leaf").generate().dName("CN=ca").signerKey().fromKeyPair(caKeys).createCertificate();
        leaf.getX509Certificate().verify(caKeys.getPublic());
        assertEquals("CN=ca", leaf.getX509Certificate().getIssuerX500Principal().getName());
        assertEquals(-1, leaf.getX509Certificate().getBasicConstraints());

        StringWriter certPem = new StringWriter();
        StringWriter keyPem = new StringWriter();
        leaf.saveCertificate(certPem);
        leaf.savePrivateKey(keyPem);
        assertTrue(keyPem.toString().startsWith("-----BEGIN PRIVATE KEY-----"));
        X509Certificate readCert = (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certPem.toString().getBytes(StandardCharsets.US_ASCII)));
        assertEquals(leaf.getX509Certificate(), readCert);
        PrivateKey readKey;
        try (PEMParser parser = new PEMParser(new StringReader(keyPem.toString()))) {
            readKey = new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) parser.readObject());
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(readKey);
        signature.update(new byte[]{1, 2, 3});
        byte[] signed = signature.sign();
        signature.initVerify(readCert);
        signature.update(new byte[]{1, 2, 3});
        assertTrue(signature.verify(signed));
    }

    @Test
    void keystoreReaderReadsPkcs12JksAndBksAndFailsOnWrongPassword() throws Exception {
        KeyPair keys = RsaKeyPairGenerator.generateKeyPair();
        X509Certificate cert = certificate("CN=server").fromKeyPair(keys).selfSigned().createCertificate().getX509Certificate();
        for (String type : new String[]{"PKCS12", "JKS"}) {
            KeyStore store = KeyStore.getInstance(type);
            store.load(null, null);
            store.setKeyEntry("server", keys.getPrivate(), PASSWORD, new java.security.cert.Certificate[]{cert});
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            store.store(bytes, PASSWORD);

            KeystoreReader reader = new KeystoreReader(() -> new ByteArrayInputStream(bytes.toByteArray()), PASSWORD);
            assertEquals(keys.getPrivate(), reader.getKey("Server", PASSWORD).get(), type);
            assertEquals(cert, reader.getCertificate("SERVER").get(), type);
            assertThrows(PkiException.class,
                    () -> new KeystoreReader(() -> new ByteArrayInputStream(bytes.toByteArray()), "wrong".toCharArray()), type);
        }
        KeyStore bks = KeyStore.getInstance("BKS", new BouncyCastleProvider());
        bks.load(null, null);
        bks.setKeyEntry("Server", keys.getPrivate(), PASSWORD, new java.security.cert.Certificate[]{cert});
        ByteArrayOutputStream bksBytes = new ByteArrayOutputStream();
        bks.store(bksBytes, PASSWORD);
        KeystoreReader bksReader = new KeystoreReader(() -> new ByteArrayInputStream(bksBytes.toByteArray()), PASSWORD);
        assertEquals(keys.getPrivate(), bksReader.getKey("Server", PASSWORD).get());
        assertEquals(cert, bksReader.getCertificate("Server").get());
        PkiException garbage = assertThrows(PkiException.class,
                () -> new KeystoreReader(() -> new ByteArrayInputStream(new byte[]{1, 2, 3}), PASSWORD));
        assertEquals("Unsupported keystore type.", garbage.getMessage());
    }
}

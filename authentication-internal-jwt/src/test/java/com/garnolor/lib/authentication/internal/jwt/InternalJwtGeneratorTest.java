/*
 * Exercises InternalJwtGenerator built from JWK JSON with RSA, EC and HMAC keys. Each token's
 * signature is verified with the matching Nimbus verifier, and the test checks the header, the usr
 * claim and both lifetimes. A second test expects IllegalArgumentException for a key without an
 * algorithm and for a key holding only its public half.
 */
package com.garnolor.lib.authentication.internal.jwt;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.ECKeyGenerator;
import com.nimbusds.jose.jwk.gen.OctetSequenceKeyGenerator;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.SignedJWT;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class InternalJwtGeneratorTest {

    @Test
    void signsWithRsaEcAndHmacKeysAndCarriesUser() throws Exception {
        RSAKey rsa = new RSAKeyGenerator(2048).keyID("rsa").algorithm(JWSAlgorithm.RS256).generate();
        ECKey ec = new ECKeyGenerator(Curve.P_256).keyID("ec").algorithm(JWSAlgorithm.ES256).generate();
        OctetSequenceKey hmac = new OctetSequenceKeyGenerator(256).keyID("hmac").algorithm(JWSAlgorithm.HS256).generate();
        // Each key is paired with a verifier of its own type; Map.of gives no fixed iteration
        // order, and the loop does not rely on one.
        Map<JWK, JWSVerifier> keys = Map.of(rsa, new RSASSAVerifier(rsa), ec, new ECDSAVerifier(ec), hmac, new MACVerifier(hmac));

        for (Map.Entry<JWK, JWSVerifier> key : keys.entrySet()) {
            // User tokens get 15 seconds and streaming tokens 4 hours, matching the expiry bounds
            // checked below.
            InternalJwtGenerator generator = InternalJwtGenerator.fromJWK(key.getKey().toJSONString(), Duration.ofSeconds(15), Duration.ofHours(4));

            SignedJWT userToken = SignedJWT.parse(generator.generate("u-1", "alice", Set.of("admin")));
            assertThat(userToken.verify(key.getValue())).isTrue();
            assertThat(userToken.getHeader().getKeyID()).isEqualTo(key.getKey().getKeyID());
            assertThat(userToken.getHeader().getType()).isEqualTo(JOSEObjectType.JWT);
            Map<String, Object> usr = userToken.getJWTClaimsSet().getJSONObjectClaim("usr");
            // The user token carries id, username and roles under usr, with roles as a JSON list.
            assertThat(usr).containsEntry("id", "u-1").containsEntry("username", "alice").containsEntry("roles", List.of("admin"));
            // Expiry before now plus 16 seconds bounds the 15-second lifetime with one second of
            // slack.
            assertThat(userToken.getJWTClaimsSet().getExpirationTime()).isBefore(new Date(System.currentTimeMillis() + 16_000));

            SignedJWT serviceToken = SignedJWT.parse(generator.generateForStreaming());
            assertThat(serviceToken.verify(key.getValue())).isTrue();
            // The streaming token carries no user, so the usr claim is absent.
            assertThat(serviceToken.getJWTClaimsSet().getClaim("usr")).isNull();
            // Expiry later than now plus one hour is consistent with the 4-hour streaming
            // lifetime.
            assertThat(serviceToken.getJWTClaimsSet().getExpirationTime()).isAfter(new Date(System.currentTimeMillis() + 3_600_000));
        }
    }

    @Test
    void refusesKeyWithoutAlgorithmOrPrivatePart() throws Exception {
        // Generated with no algorithm set, which fromJWK must refuse.
        RSAKey rsa = new RSAKeyGenerator(2048).keyID("rsa").generate();
        assertThatThrownBy(() -> InternalJwtGenerator.fromJWK(rsa.toJSONString(), Duration.ofSeconds(1), Duration.ofSeconds(1)))
                .isInstanceOf(IllegalArgumentException.class);
        // Only the public half, although it has an algorithm, so there is no private key to sign
        // with.
        String publicOnly = new RSAKey.Builder(rsa.toRSAPublicKey()).algorithm(JWSAlgorithm.RS256).build().toJSONString();
        assertThatThrownBy(() -> InternalJwtGenerator.fromJWK(publicOnly, Duration.ofSeconds(1), Duration.ofSeconds(1)))
                .isInstanceOf(IllegalArgumentException.class);
    }
}

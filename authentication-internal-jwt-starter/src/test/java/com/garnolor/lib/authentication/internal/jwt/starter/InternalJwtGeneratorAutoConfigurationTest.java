/*
 * Checks that the auto-configuration builds an InternalJwtGenerator from a Base64-encoded JWK
 * property, and that it creates no generator when the property is absent.
 */
package com.garnolor.lib.authentication.internal.jwt.starter;

import static org.assertj.core.api.Assertions.assertThat;

import com.garnolor.lib.authentication.internal.jwt.InternalJwtGenerator;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.gen.OctetSequenceKeyGenerator;
import com.nimbusds.jwt.SignedJWT;

import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class InternalJwtGeneratorAutoConfigurationTest {

    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(InternalJwtGeneratorAutoConfiguration.class));

    @Test
    void createsGeneratorOnlyWhenKeyIsSet() throws Exception {
        // A fresh 256-bit HMAC key with key id k1 and algorithm HS256, serialised as JWK JSON.
        String jwk = new OctetSequenceKeyGenerator(256).keyID("k1").algorithm(JWSAlgorithm.HS256).generate().toJSONString();
        // The property holds the JWK JSON in Base64; the kid in the generated token's header shows
        // this key signed it.
        runner.withPropertyValues("garnolor.authentication.internal.jwt.generator.key=" + Base64.getEncoder().encodeToString(jwk.getBytes()))
                .run(context -> {
                    String token = context.getBean(InternalJwtGenerator.class).generate();
                    assertThat(SignedJWT.parse(token).getHeader().getKeyID()).isEqualTo("k1");
                });
        // The same runner without the key property must produce no generator bean.
        runner.run(context -> assertThat(context).doesNotHaveBean(InternalJwtGenerator.class));
    }
}

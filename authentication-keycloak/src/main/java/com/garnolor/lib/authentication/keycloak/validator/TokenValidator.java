/*
 * Verifies Keycloak JWTs. A token is parsed, unsecured plain tokens are rejected, and the rest
 * goes through a Nimbus DefaultJWTProcessor. The processor checks the signature with keys for one
 * expected algorithm, then the default claims plus the optional issuer and audience. Verification
 * keys come from the Keycloak token client's key set through an internal JWKSource. That source
 * caches the set for a TTL, rate-limits refetches, and refetches early when a token names an
 * unknown key ID. Only RSA keys are turned into usable JWKs.
 */
package com.garnolor.lib.authentication.keycloak.validator;

import com.garnolor.lib.authentication.api.AuthException;
import com.garnolor.lib.authentication.api.InvalidTokenFormatException;
import com.garnolor.lib.authentication.api.TokenValidationException;
import com.garnolor.lib.authentication.keycloak.client.KeycloakTokenClient;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.KeySourceException;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.jwt.PlainJWT;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;
import com.nimbusds.jwt.proc.JWTProcessor;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

public class TokenValidator {

    private final JWTProcessor<SecurityContext> jwtProcessor;

    /**
     * Wires the key source, a selector bound to the single expected algorithm (e.g. "RS256") and
     * the claims verifier into one processor. That processor is built once and reused for every
     * validate call.
     */
    public TokenValidator(
            KeycloakTokenClient client,
            String expectedAlgorithm,
            String issuer,
            String audience,
            Duration cacheTtl,
            Duration keyCacheMinTimeBetweenRequest) {
        JWKSource<SecurityContext> jwkSource =
                new KeycloakClientJWKSource<>(client, cacheTtl, keyCacheMinTimeBetweenRequest);
        var keySelector = new JWSVerificationKeySelector<>(
                JWSAlgorithm.parse(expectedAlgorithm), jwkSource);
        var processor = new DefaultJWTProcessor<SecurityContext>();
        processor.setJWTClaimsSetVerifier(new JWTClaimsVerifier<>(issuer, audience));
        processor.setJWSKeySelector(keySelector);
        this.jwtProcessor = processor;
    }

    public TokenValidator(
            KeycloakTokenClient client, String expectedAlgorithm, String issuer, String audience) {
        // Defaults: the key set is cached for five minutes and refetched at most once every ten
        // seconds.
        this(client, expectedAlgorithm, issuer, audience, Duration.ofMinutes(5), Duration.ofSeconds(10));
    }

    /**
     * Validates given JWT token and also checks its signature or encryption including also some of
     * the registered claims.
     *
     * @param accessToken Token to be verified.
     * @throws TokenValidationException Thrown in case that token is not valid.
     */
    public void validate(String accessToken) throws TokenValidationException, InvalidTokenFormatException {
        JWT jwt;
        try {
            // A parse failure means the string is not a JWT at all, so it is reported separately
            // from a failed verification.
            jwt = JWTParser.parse(accessToken);
        } catch (java.text.ParseException e) {
            throw new InvalidTokenFormatException("Malformed JTW token.", e);
        }
        // Rejected explicitly, because an unsecured token has no signature to check.
        if (jwt instanceof PlainJWT) {
            throw new TokenValidationException("Token must be signed or encrypted.");
        }

        try {
            jwtProcessor.process(jwt, null);
        } catch (BadJOSEException | JOSEException e) {
            throw new TokenValidationException("JWT validation fails: " + e.getMessage(), e);
        }
    }

    /**
     * Serves verification keys to the processor from a cached JWKSet. cache and lastRequestTime
     * together decide freshness: the set counts as fresh while less than cacheTtl milliseconds
     * have passed since the last fetch. All fetches go through updateCache under the lock.
     */
    private static class KeycloakClientJWKSource<C extends SecurityContext> implements JWKSource<C> {

        private final Object lock = new Object();
        private final KeycloakTokenClient client;
        private final long cacheTtl;
        private final long minTimeBetweenRequests;
        private JWKSet cache;
        /**
         * volatile so getFromCache can read it outside the lock. Starting at 0 makes the first
         * lookup miss the cache.
         */
        private volatile long lastRequestTime = 0L;

        public KeycloakClientJWKSource(
                KeycloakTokenClient client, Duration cacheTtl, Duration minTimeBetweenRequests) {
            this.client = client;
            this.cacheTtl = cacheTtl.toMillis();
            this.minTimeBetweenRequests = minTimeBetweenRequests.toMillis();
        }

        @Override
        public List<JWK> get(JWKSelector jwkSelector, C context) throws KeySourceException {
            // A stale or empty cache triggers a fetch first. When nothing matches, it refetches
            // only if the token names a key ID the current set lacks, e.g. after Keycloak rotates
            // its keys.
            JWKSet keySet = getFromCache();
            if (keySet == null) {
                keySet = updateCache();
            }
            List<JWK> matches = jwkSelector.select(keySet);
            if (!matches.isEmpty()) {
                return matches;
            }

            String soughtKeyId = getFirstSpecifiedKeyId(jwkSelector.getMatcher());
            // Without a key ID there is nothing specific to look for, so the empty result stands.
            if (soughtKeyId == null) {
                return Collections.emptyList();
            }
            // The key ID exists but failed the selector, for example through a wrong algorithm or
            // use. A fresh copy would not change that outcome.
            if (keySet != null && keySet.getKeyByKeyId(soughtKeyId) != null) {
                return Collections.emptyList();
            }

            // Within minTimeBetweenRequests of the last fetch, this returns the cached set, or
            // null if it has expired, instead of fetching.
            keySet = updateCache();
            if (keySet == null) {
                return Collections.emptyList();
            }

            return jwkSelector.select(keySet);
        }

        private String getFirstSpecifiedKeyId(JWKMatcher matcher) {
            Set<String> keyIDs = matcher.getKeyIDs();
            if (keyIDs != null) {
                return keyIDs.stream().filter(Objects::nonNull).findFirst().orElse(null);
            } else {
                return null;
            }
        }

        private JWKSet getFromCache() {
            // Example: with a 5-minute TTL and a fetch at time t, the set is served until t+300000
            // ms and null afterwards.
            return (lastRequestTime + cacheTtl > System.currentTimeMillis()) ? cache : null;
        }

        private JWKSet updateCache() throws KeySourceException {
            // The lock serialises fetches, so concurrent misses cause one request, and later
            // waiters fail the interval check and reuse the result. With the 10 s default, a miss
            // 4 s after a fetch gets the cached set without calling Keycloak.
            synchronized (lock) {
                long currentTime = System.currentTimeMillis();
                if (currentTime >= lastRequestTime + minTimeBetweenRequests) {
                    var jwkSet = getJwkSet();
                    // cache is written before the volatile lastRequestTime. A reader that sees the
                    // new time therefore also sees the new set.
                    cache = jwkSet;
                    lastRequestTime = currentTime;
                    return jwkSet;
                } else {
                    return getFromCache();
                }
            }
        }

        /**
         * Keys that cannot be converted are dropped. A client AuthException is wrapped as
         * KeySourceException, a JOSEException, so validate reports it as TokenValidationException.
         */
        private JWKSet getJwkSet() throws KeySourceException {
            try {
                List<JWK> keys = client.tokens().getKeySet().getKeys().stream()
                        .map(this::convert)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());
                return new JWKSet(keys);
            } catch (AuthException e) {
                throw new KeySourceException("Couldn't retrieve JWKs from auth client.", e);
            }
        }

        /**
         * Returns null for any key it cannot use: an unparsable use, a non-RSA type, or a missing
         * modulus n or exponent e. getJwkSet filters these nulls out.
         */
        private JWK convert(com.garnolor.lib.authentication.keycloak.client.model.JWK key) {
            KeyUse keyUse;
            try {
                keyUse = KeyUse.parse(key.getPublicKeyUse());
            } catch (java.text.ParseException e) {
                return null;
            }
            JWSAlgorithm algorithm = JWSAlgorithm.parse(key.getAlgorithm());
            KeyType type = KeyType.parse(key.getKeyType());
            if (KeyType.RSA.equals(type)) {
                String n = (String) key.getOtherClaims().get("n");
                if (n == null) {
                    return null;
                }
                String e = (String) key.getOtherClaims().get("e");
                if (e == null) {
                    return null;
                }
                // Modulus and exponent are taken as the Base64URL strings found in the JWK. Key
                // ID, algorithm and use let the selector match on kid and alg.
                return new RSAKey.Builder(new Base64URL(n), new Base64URL(e))
                        .keyID(key.getKeyId())
                        .algorithm(algorithm)
                        .keyUse(keyUse)
                        .build();
            }

            return null;
        }
    }

    /**
     * Adds issuer and audience checks on top of DefaultJWTClaimsVerifier's default checks, such as
     * expiry and not-before. Each extra check is skipped when its configured value is null or
     * blank.
     */
    @AllArgsConstructor
    private static class JWTClaimsVerifier<C extends SecurityContext> extends DefaultJWTClaimsVerifier<C> {

        private final String issuer;
        private final String audience;

        @Override
        public void verify(JWTClaimsSet claimsSet, C context) throws BadJWTException {
            // Default checks run first, so an expired token fails before issuer or audience are
            // looked at.
            super.verify(claimsSet, context);
            checkIssuer(claimsSet);
            checkAudience(claimsSet);
        }

        private void checkIssuer(JWTClaimsSet claimsSet) throws BadJWTException {
            if (issuer == null || issuer.isBlank()) {
                return;
            }
            // Exact string comparison, so a configured issuer with a trailing slash does not match
            // a token issuer without one.
            if (!issuer.equals(claimsSet.getIssuer())) {
                throw new BadJWTException("Invalid issuer");
            }
        }

        private void checkAudience(JWTClaimsSet claimsSet) throws BadJWTException {
            if (audience == null || audience.isBlank()) {
                return;
            }
            if (claimsSet.getAudience() == null) {
                throw new BadJWTException("No audience in the token");
            }
            // A token may list several audiences. It passes as long as the configured one is among
            // them.
            if (!claimsSet.getAudience().contains(audience)) {
                throw new BadJWTException("Expected audience not available in the token");
            }
        }
    }
}

/*
 * Builds compact signed JWTs for internal use, with the header and signer fixed once at
 * construction. The constructor parses the algorithm name and builds a header of type JWT carrying
 * the key ID. It then picks an HMAC, RSA or EC signer that matches both the algorithm and the key.
 * fromJWK takes the algorithm, key ID and key from a JWK JSON string. Each generate call builds
 * time claims, plus an optional "usr" map, then signs and serializes; normal and streaming tokens
 * differ only in lifetime.
 */
package com.garnolor.lib.authentication.internal.jwt;

import com.nimbusds.jose.Algorithm;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.KeyTypeException;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.security.Key;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.text.ParseException;
import java.time.Duration;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKey;

import lombok.NonNull;

public class InternalJwtGenerator {
  /**
   * Lifetimes are held in milliseconds so they can be added directly to the current time when the
   * exp claim is set.
   */
  private final long tokenExpiration;
  private final long streamingTokenExpiration;
  private final JWSHeader header;
  private final JWSSigner signer;

  public InternalJwtGenerator(
      @NonNull String signingAlgorithm,
      @NonNull String keyId,
      @NonNull Key key,
      @NonNull Duration tokenExpiration,
      @NonNull Duration streamingTokenExpiration) {
    this.tokenExpiration = tokenExpiration.toMillis();
    this.streamingTokenExpiration = streamingTokenExpiration.toMillis();

    // Names outside the standard set still parse; they are rejected later, when createJWSSigner
    // finds no matching signer family.
    JWSAlgorithm jwsAlgorithm = JWSAlgorithm.parse(signingAlgorithm);
    header =
        new JWSHeader.Builder(jwsAlgorithm)
            .type(JOSEObjectType.JWT)
            .keyID(keyId)
            .build();
    try {
      signer = createJWSSigner(jwsAlgorithm, key);
    } catch (JOSEException e) {
      // A wrong key type or an unsupported algorithm reaches the caller as an unchecked
      // IllegalArgumentException that wraps the JOSEException.
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * The JWK must carry "alg". If it has no "kid", the key ID is null and the constructor's null
   * check rejects it.
   */
  public static InternalJwtGenerator fromJWK(
      String jwk, Duration tokenExpiration, Duration streamingTokenExpiration) {
    try {
      JWK parsedJwk = JWK.parse(jwk);
      String keyId = parsedJwk.getKeyID();
      Algorithm algorithm = parsedJwk.getAlgorithm();
      if (algorithm == null) {
        throw new IllegalArgumentException("Key algorithm not specified.");
      }
      Key key;
      // Only the private part of an RSA or EC key is used, and a JWK holding just the public part
      // yields null here.
      if (parsedJwk instanceof RSAKey) {
        key = ((RSAKey) parsedJwk).toRSAPrivateKey();
      } else if (parsedJwk instanceof ECKey) {
        key = ((ECKey) parsedJwk).toECPrivateKey();
      } else if (parsedJwk instanceof OctetSequenceKey) {
        key = ((OctetSequenceKey) parsedJwk).toSecretKey();
      } else {
        throw new IllegalArgumentException("Unsupported JWK.");
      }
      if (key == null) {
        throw new IllegalArgumentException("Malformed private JWK.");
      }
      return new InternalJwtGenerator(
          algorithm.getName(), keyId, key, tokenExpiration, streamingTokenExpiration);
    } catch (ParseException | JOSEException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Produces a token with only time claims and no user context.
   */
  public String generate() {
    return composeToken(composePayload(null, tokenExpiration));
  }

  public String generateForStreaming() {
    return composeToken(composePayload(null, streamingTokenExpiration));
  }

  public String generate(
      @NonNull String userId, @NonNull String username, @NonNull Set<String> roles) {
    return generate(tokenExpiration, userId, username, roles);
  }

  public String generateForStreaming(
      @NonNull String userId, @NonNull String username, @NonNull Set<String> roles) {
    return generate(streamingTokenExpiration, userId, username, roles);
  }

  private String generate(
      long tokenExpiration,
      @NonNull String userId,
      @NonNull String username,
      @NonNull Set<String> roles) {
    // The role set is embedded as given and ends up in the claim as a JSON array.
    Map<String, Object> userContext =
        Map.ofEntries(
            Map.entry("id", userId), Map.entry("username", username), Map.entry("roles", roles));
    return composeToken(composePayload(userContext, tokenExpiration));
  }

  private JWTClaimsSet composePayload(Map<String, Object> userContext, long tokenExpiration) {
    // iat and nbf share one instant, so the token is valid at once; with now at 1,000,000 ms and a
    // lifetime of 900,000, exp falls at 1,900,000 ms.
    Date now = new Date();
    JWTClaimsSet.Builder payload =
        new JWTClaimsSet.Builder()
            .issueTime(now)
            .notBeforeTime(now)
            .expirationTime(new Date(now.getTime() + tokenExpiration));
    if (userContext != null) {
      payload.claim("usr", userContext);
    }
    return payload.build();
  }

  private String composeToken(JWTClaimsSet payload) {
    // The same header instance is reused for every token this generator signs.
    SignedJWT jwt = new SignedJWT(header, payload);
    try {
      jwt.sign(signer);
    } catch (JOSEException e) {
      // Signing errors are rethrown unchecked, so callers of generate need not handle
      // JOSEException.
      throw new TokenGenerationException("A signing of JWT failed", e);
    }
    return jwt.serialize();
  }

  private JWSSigner createJWSSigner(JWSAlgorithm algorithm, Key key) throws JOSEException {
    // Families are checked in the order HMAC, RSA (RS and PS), EC; a key of the wrong family is
    // rejected with a KeyTypeException naming the expected type.
    if (MACSigner.SUPPORTED_ALGORITHMS.contains(algorithm)) {
      if (key instanceof SecretKey) {
        return new MACSigner((SecretKey) key);
      } else {
        throw new KeyTypeException(SecretKey.class);
      }
    } else if (RSASSASigner.SUPPORTED_ALGORITHMS.contains(algorithm)) {
      if (key instanceof RSAPrivateKey) {
        return new RSASSASigner((RSAPrivateKey) key);
      } else {
        throw new KeyTypeException(RSAPrivateKey.class);
      }
    } else if (ECDSASigner.SUPPORTED_ALGORITHMS.contains(algorithm)) {
      if (key instanceof ECPrivateKey) {
        return new ECDSASigner((ECPrivateKey) key);
      } else {
        throw new KeyTypeException(ECPrivateKey.class);
      }
    }
    // Reached for any algorithm outside these three families, such as "none".
    throw new JOSEException("Unsupported JWS algorithm: " + algorithm);
  }
}

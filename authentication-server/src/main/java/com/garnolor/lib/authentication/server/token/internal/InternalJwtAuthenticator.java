/*
 * Validates a signed JWT taken from an Internal-jwt authorization value and builds the caller's
 * identity from it. The checks run in a fixed order and stop at the first problem with a Fail:
 * blank value, parse, signature presence, typ header, claims parse, key lookup, algorithm match,
 * signature, then time claims. Subclasses supply the key and the service's module, id and roles
 * for each key ID, optionally through a context from getContext.
 */
package com.garnolor.lib.authentication.server.token.internal;

import com.garnolor.lib.authentication.commonapi.Identity;
import com.garnolor.lib.authentication.server.AuthenticationResult;
import com.garnolor.lib.authentication.server.AuthenticationScheme;
import com.garnolor.lib.authentication.server.token.TokenAuthenticator;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.factories.DefaultJWSVerifierFactory;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.DefaultJOSEObjectTypeVerifier;
import com.nimbusds.jose.proc.JOSEObjectTypeVerifier;
import com.nimbusds.jose.proc.JWSVerifierFactory;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;

import java.security.Key;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * {@link TokenAuthenticator} implementation that authenticates signed internal JWTs.
 */
public abstract class InternalJwtAuthenticator<C> implements TokenAuthenticator {

    private static final AuthenticationScheme SCHEME = AuthenticationScheme.INTERNAL_JWT;

    /**
     * Accepts a typ header of "JWT" and also a header with no typ at all.
     */
    private static final JOSEObjectTypeVerifier<?> TYPE_VERIFIER = DefaultJOSEObjectTypeVerifier.JWT;
    /**
     * No exact-match claims are set, but iat, nbf and exp must all be present; the verifier also
     * rejects a token whose exp has passed or whose nbf is still ahead.
     */
    protected static final DefaultJWTClaimsVerifier<?> CLAIMS_SET_VERIFIER = new DefaultJWTClaimsVerifier<>(
            null,
            Set.of("iat", "nbf", "exp"));

    private static final JWSVerifierFactory JWS_VERIFIER_FACTORY = new DefaultJWSVerifierFactory();

    private final String realm;

    /**
     * A service must hold this role for its token to carry a "usr" claim; a null or blank value
     * refuses impersonation for every token.
     */
    private final String impersonationRole;

    protected InternalJwtAuthenticator(String realm, String impersonationRole) {
        this.realm = realm;
        this.impersonationRole = impersonationRole;
    }

    @Override
    public AuthenticationResult authenticate(String value) {

        if (value == null || value.isBlank()) {
            return new AuthenticationResult.Fail(
                    realm,
                    SCHEME,
                    AuthenticationResult.Fail.Reason.MALFORMED_AUTHORIZATION_HEADER,
                    "Missing authentication token in the header");
        }

        JWT jwt;
        try {
            jwt = JWTParser.parse(value);
        } catch (ParseException e) {
            return new AuthenticationResult.Fail(realm, SCHEME, AuthenticationResult.Fail.Reason.MALFORMED_TOKEN, "Malformed JWT token: " + e.getMessage());
        }
        if (!(jwt instanceof SignedJWT)) {
            return new AuthenticationResult.Fail(realm, SCHEME, AuthenticationResult.Fail.Reason.INVALID_TOKEN, "Token must be signed");
        }

        JWSHeader header = ((SignedJWT) jwt).getHeader();

        try {
            TYPE_VERIFIER.verify(header.getType(), null);
        } catch (BadJOSEException e) {
            return new AuthenticationResult.Fail(realm, SCHEME, AuthenticationResult.Fail.Reason.INVALID_TOKEN, "Invalid token type");
        }

        JWTClaimsSet claims;
        try {
            claims = jwt.getJWTClaimsSet();
        } catch (ParseException e) {
            return new AuthenticationResult.Fail(realm, SCHEME, AuthenticationResult.Fail.Reason.MALFORMED_TOKEN, "Malformed JWT payload:" + e.getMessage());
        }

        // The key ID from the header may be null and is passed on as is to getContext and to every
        // subclass lookup below.
        C context = getContext(header.getKeyID());

        KeyWithAlgorithm key = getKey(header, context);

        if (key == null) {
            return new AuthenticationResult.Fail(realm, SCHEME, AuthenticationResult.Fail.Reason.INVALID_TOKEN, "Public key not found");
        } else if (key.getSigningAlgorithm() == null) {
            // A key that is found but has no signing algorithm fails with INVALID_KEY instead of
            // INVALID_TOKEN, because the algorithm comparison below needs that value.
            return new AuthenticationResult.Fail(realm, SCHEME, AuthenticationResult.Fail.Reason.INVALID_KEY, "Public key is not valid (missing signing algorithm)");
        }

        // the algorithm in the token header must match the algorithm of the key
        if (!(JWSAlgorithm.parse(key.getSigningAlgorithm()).equals(header.getAlgorithm()))) {
            // For example, a key with algorithm "RS256" rejects a token whose header says HS256,
            // so the header cannot choose another algorithm for the same key.
            return new AuthenticationResult.Fail(realm, SCHEME, AuthenticationResult.Fail.Reason.INVALID_TOKEN, "Unexpected signing algorithm");
        }

        if (!verify((SignedJWT) jwt, key.getKey())) {
            return new AuthenticationResult.Fail(realm, SCHEME, AuthenticationResult.Fail.Reason.INVALID_TOKEN, "Invalid signature");
        }

        try {
            // This runs only once the signature holds, and the exception message becomes the
            // failure description.
            CLAIMS_SET_VERIFIER.verify(claims, null);
        } catch (BadJWTException e) {
            return new AuthenticationResult.Fail(
                    realm,
                    SCHEME,
                    AuthenticationResult.Fail.Reason.INVALID_TOKEN,
                    e.getMessage());
        }

        try {
            // Any exception from the subclass getters, from the impersonation check or from the
            // casts of the "usr" claim ends here as IDENTITY_NOT_EXTRACTED with that exception's
            // message.
            return new AuthenticationResult.Success(extractIdentity(header.getKeyID(), claims, context));
        } catch (Exception e) {
            return new AuthenticationResult.Fail(realm, SCHEME, AuthenticationResult.Fail.Reason.IDENTITY_NOT_EXTRACTED, e.getMessage());
        }
    }

    private boolean verify(SignedJWT jwt, Key key) {
        try {
            // The factory picks a verifier from the header algorithm and the key type; a mismatch
            // throws JOSEException, which counts as an invalid signature.
            JWSVerifier verifier = JWS_VERIFIER_FACTORY.createJWSVerifier(jwt.getHeader(), key);
            return jwt.verify(verifier);
        } catch (JOSEException e) {
            return false;
        }
    }

    /**
     * Wraps the subclass lookup so that any exception it throws is treated the same as a missing
     * key.
     */
    private KeyWithAlgorithm getKey(JWSHeader header, C context) {
        try {
            return getKey(header.getKeyID(), context);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The service identity is built first because both outcomes need it: it is either returned as
     * is or nested inside the impersonated user identity.
     */
    private Identity extractIdentity(String keyId, JWTClaimsSet claims, C context) throws Exception {
        Identity.ServiceIdentity serviceIdentity = Identity.ServiceIdentity.builder()
                .module(getModule(keyId, context))
                .id(getId(keyId, context))
                .roles(getServiceRoles(keyId, context))
                .identitySource(claims)
                .build();

        // impersonation wanted
        Object userContext = claims.getClaim("usr");
        if (userContext != null) {
            // Impersonation needs a configured role that is not null or blank and that appears
            // among the service's roles; otherwise the exception below is thrown, and there is no
            // fallback to the service identity.
            if (impersonationRole != null && !impersonationRole.isBlank() && serviceIdentity.getRoles().contains(impersonationRole)) {
                // The "usr" claim must be a JSON object with string "id" and "username" and a
                // "roles" array, and the roles are copied into a new HashSet.
                Map<String, Object> userClaims = (Map<String, Object>) userContext;
                return Identity.ImpersonatedUserIdentity.builder()
                        .id((String) userClaims.get("id"))
                        .username((String) userClaims.get("username"))
                        .roles(new HashSet<>((Collection<String>) userClaims.get("roles")))
                        .serviceIdentity(serviceIdentity)
                        .identitySource(claims)
                        .build();
            }

            throw new IllegalStateException("Impersonation is not allowed");

        }

        return serviceIdentity;
    }

    /**
     * By default there is no context; an override can load per-key data once and share it with
     * getKey and the identity getters.
     */
    protected C getContext(String keyId) {
        return null;
    }

    /**
     * Any exception thrown here becomes "Public key not found", and the returned algorithm name
     * must parse to the token's header algorithm.
     */
    protected abstract KeyWithAlgorithm getKey(String keyId, C context) throws Exception ;

    protected abstract String getId(String keyId, C context) throws Exception ;

    protected abstract String getModule(String keyId, C context) throws Exception ;

    protected abstract Set<String> getServiceRoles(String keyId, C context) throws Exception ;

    @Override
    public String getRealm() {
        return realm;
    }


    @Override
    public AuthenticationScheme getScheme() {
        return SCHEME;
    }
}

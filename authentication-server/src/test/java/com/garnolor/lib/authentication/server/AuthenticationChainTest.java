/*
 * Checks how an AuthenticationChain combines its providers' results, using stub providers whose
 * applicability and result are fixed. It also checks that SimpleMTlsAuthenticator turns its
 * identity extractor's outcome into a result. The expected behaviour is that providers that are
 * not applicable are skipped and the first Success or Fail ends the chain. If every applicable
 * provider returns NotAttempted, the chain answers with one NotAttempted holding all their
 * challenges.
 */
package com.garnolor.lib.authentication.server;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

import com.garnolor.lib.authentication.commonapi.Identity;
import com.garnolor.lib.authentication.server.mtls.SimpleMTlsAuthenticator;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class AuthenticationChainTest {

    private static final Identity USER = Identity.SimpleUserIdentity.builder().id("1").username("u").roles(Set.of()).build();
    /**
     * One shared Fail instance, so isSameAs can prove the chain hands back the provider's own
     * object rather than building a new one.
     */
    private static final AuthenticationResult.Fail FAIL =
            new AuthenticationResult.Fail("r", AuthenticationScheme.BASIC, AuthenticationResult.Fail.Reason.INVALID_TOKEN, "bad");

    private static AuthenticationProvider<String> provider(boolean applicable, AuthenticationResult result) {
        return new AuthenticationProvider<>() {
            public boolean isApplicable(String request) {
                return applicable;
            }

            public AuthenticationResult authenticate(String request) {
                return result;
            }
        };
    }

    private static AuthenticationResult.NotAttempted notAttempted(AuthenticationScheme scheme) {
        return new AuthenticationResult.NotAttempted(Set.of(new AuthenticationResult.Challenge("r", scheme)));
    }

    @Test
    void firstSuccessOrFailWinsAndSkipsNotApplicable() {
        AuthenticationResult.Success success = new AuthenticationResult.Success(USER);
        // Trace: the first provider is skipped as not applicable, the BEARER NotAttempted is
        // passed over, and the third provider's success ends the chain, so the trailing FAIL is
        // never reached.
        assertThat(new AuthenticationChain<>(List.of(provider(false, FAIL), provider(true, notAttempted(AuthenticationScheme.BEARER)),
                provider(true, success), provider(true, FAIL)))
                .authenticate("x")).isSameAs(success);
        // Order decides here: FAIL comes first, so the later success is ignored.
        assertThat(new AuthenticationChain<>(List.of(provider(true, FAIL), provider(true, success))).authenticate("x")).isSameAs(FAIL);
    }

    @Test
    void notAttemptedCollectsAllChallenges() {
        // The inapplicable FAIL sits between the two NotAttempted providers and must not stop the
        // collection of their challenges.
        AuthenticationResult result = new AuthenticationChain<>(List.of(
                provider(true, notAttempted(AuthenticationScheme.BEARER)),
                provider(false, FAIL),
                provider(true, notAttempted(AuthenticationScheme.BASIC)))).authenticate("x");
        assertThat(result).isInstanceOf(AuthenticationResult.NotAttempted.class);
        assertThat(((AuthenticationResult.NotAttempted) result).getChallenges()).containsExactlyInAnyOrder(
                new AuthenticationResult.Challenge("r", AuthenticationScheme.BEARER), new AuthenticationResult.Challenge("r", AuthenticationScheme.BASIC));
    }

    @Test
    void mTlsAuthenticatorMapsExtractedIdentityOrFails() {
        X509Certificate known = mock(X509Certificate.class);
        // The extractor accepts only the known certificate, compared by reference, and throws
        // IdentityExtractionFailedException for any other mock.
        SimpleMTlsAuthenticator authenticator = new SimpleMTlsAuthenticator(cert -> {
            if (cert != known) {
                throw new IdentityExtractor.IdentityExtractionFailedException("unknown");
            }
            return USER;
        }, "mtls-realm");

        assertThat(((AuthenticationResult.Success) authenticator.authenticate(known)).getIdentity()).isSameAs(USER);
        // A failed extraction is expected as Fail with reason IDENTITY_NOT_VERIFIED, scheme MTLS
        // and the realm passed to the constructor.
        AuthenticationResult.Fail fail = (AuthenticationResult.Fail) authenticator.authenticate(mock(X509Certificate.class));
        assertThat(fail.getReason()).isEqualTo(AuthenticationResult.Fail.Reason.IDENTITY_NOT_VERIFIED);
        assertThat(fail.getScheme()).isEqualTo(AuthenticationScheme.MTLS);
        assertThat(fail.getRealm()).isEqualTo("mtls-realm");
    }
}

package com.garnolor.lib.authclient.core;

import com.garnolor.lib.authclient.core.exceptions.AuthException;

import java.util.function.Function;

/**
 * Every createManager default ends in the two-argument method, which is the only one an
 * implementation must provide.
 */
public interface IAuthManagerFactory {
    /**
     * Creates auth manager using default context.
     * @return newly created auth manager, never {@code null}
     * @throws AuthException when factory was unable to create a manager
     */
    default IAuthManager createManager() throws AuthException {
        // The identity function passes stored values such as passwords through unchanged. This
        // call goes through the deprecated overloads to DEFAULT_CONTEXT.
        return createManager(Function.identity());
    }

    /**
     * Creates auth manager using default context and provided decrypt method.
     * @param decrypt function used to decrypt stored values (passwords)
     * @return newly created auth manager, never {@code null}
     * @throws AuthException when factory was unable to create a manager
     * @deprecated use {@link #createManager()}
     */
    @Deprecated
    default IAuthManager createManager(Function<String, String> decrypt) throws AuthException {
        // Only the decrypt function is chosen by the caller here. The context is always
        // DEFAULT_CONTEXT, so key-value store calls on it throw.
        return createManager(IAuthManagerContext.DEFAULT_CONTEXT, decrypt);
    }

    /**
     * Creates auth manager using given context
     * @deprecated use {@link #createManager()}
     * @param context initializing environment for the token manager (cannot be null)
     * @return newly created auth manager, never {@code null}
     * @throws AuthException when factory was unable to create a manager
     */
    @Deprecated
    default IAuthManager createManager(IAuthManagerContext context) throws AuthException {
        // With identity as the decrypt function, stored passwords reach the manager exactly as
        // stored.
        return createManager(context, Function.identity());
    }

    /**
     * Creates auth manager using given context and provided decrypt method.
     * @deprecated use {@link #createManager()}
     * @param context initializing environment for the token manager (cannot be null)
     * @param decrypt function used to decrypt stored values (passwords)
     * @return newly created auth manager, never {@code null}
     * @throws AuthException when manager cannot be created
     */
    @Deprecated
    IAuthManager createManager(IAuthManagerContext context, Function<String, String> decrypt) throws AuthException;

    /**
     * Create a new token provider instance. It can be used for authentication and authorization with remote
     * single-sign-on server.
     *
     * @return token provider instance, never null
     */
    ITokenProvider createTokenProvider();

    /**
     * Create a new token decoder instance. It can be used to decode the given access token into a
     * {@link com.garnolor.lib.authclient.core.model.TokenUser} object.
     *
     * @return token decoder instance, never null
     */
    ITokenDecoder createTokenDecoder();

}

package com.garnolor.lib.authclient.core;

import java.util.function.Function;

/**
 * Both default overloads delegate to the three-argument createFactory, so an implementation needs
 * only that method.
 */
public interface IAuthManagerMetaFactory {

    /**
     * Creates auth manager factory using default context and provided decrypt method.
     * @param decrypt function used to decrypt stored values (passwords)
     * @return newly created auth manager factory, never {@code null}
     */
    default IAuthManagerFactory createFactory(Function<String, String> decrypt) {
        // The context is always DEFAULT_CONTEXT, which cannot hold a key-value store.
        return createFactory(IAuthManagerContext.DEFAULT_CONTEXT, decrypt);
    }

    /**
     * Creates auth manager factory using given context
     * @param context initializing environment for the token manager (cannot be null)
     * @return newly created auth manager factory, never {@code null}
     */
    default IAuthManagerFactory createFactory(IAuthManagerContext context) {
        // Identity leaves stored values undecrypted.
        return createFactory(context, Function.identity());
    }

    /**
     * Creates auth manager factory using given context and provided decrypt method.
     * @param context initializing environment for the token manager (cannot be null)
     * @param decrypt function used to decrypt stored values (passwords)
     * @return newly created auth manager factory, never {@code null}
     */
    IAuthManagerFactory createFactory(IAuthManagerContext context, Function<String, String> decrypt);
}

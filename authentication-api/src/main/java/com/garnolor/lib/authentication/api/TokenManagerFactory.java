/*
 * Declares the single factory method through which callers obtain a TokenManager.
 */
package com.garnolor.lib.authentication.api;

public interface TokenManagerFactory {

    TokenManager createTokenManager();
}

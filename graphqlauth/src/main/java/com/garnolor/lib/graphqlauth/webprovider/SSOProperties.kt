/*
 * Holds optional single sign-on URLs and client id, each mutable and defaulting to null.
 */
package com.garnolor.lib.graphqlauth.webprovider

import org.jetbrains.annotations.Nullable

open class SSOProperties(
    @Nullable
    var baseUrl: String? = null,
    @Nullable
    var authUrl: String? = null,
    @Nullable
    var tokenUrl: String? = null,
    @Nullable
    var logoutUrl: String? = null,
    @Nullable
    var clientId: String? = null
)

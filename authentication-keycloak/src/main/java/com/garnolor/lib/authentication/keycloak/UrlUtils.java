package com.garnolor.lib.authentication.keycloak;

import lombok.experimental.UtilityClass;

/**
 * Provides utility methods for handling URLs in Keycloak contexts.
 */
@UtilityClass
class UrlUtils {

    /**
     * Normalizes the provided base URL by ensuring it ends with a trailing slash.
     * Null and blank values are returned unchanged.
     *
     * @param url the base URL to normalize
     * @return the normalized base URL
    */
    static String normalizeBaseUrl(String url) {
        if (url != null && !url.isBlank() && !url.endsWith("/")) {
            return url + "/";
        }
        return url;
    }
}

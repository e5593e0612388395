/*
 * Unchecked exception for missing bundles, configs and resources; @ResponseStatus makes Spring MVC
 * answer HTTP 404 when it escapes a handler.
 */
package com.garnolor.lib.plugin.webprovider;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.NOT_FOUND)
public class BundlePluginException extends RuntimeException {

    public BundlePluginException(String message) {
        super(message);
    }

    public BundlePluginException(String message, Throwable e) {
        super(message, e);
    }
}

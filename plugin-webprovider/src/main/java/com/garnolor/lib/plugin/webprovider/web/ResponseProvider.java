package com.garnolor.lib.plugin.webprovider.web;

import com.garnolor.lib.plugin.webprovider.PluginResource;

import java.util.concurrent.TimeUnit;

import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Provides a {@link ResponseEntity} for a requested path.
 * <p>
 * This interface declares the {@link #NO_PROVIDED_RESPONSE} object to be used when it can't provide a response for the requested path with the current implementation.
 */
public interface ResponseProvider {

    /**
     * A single shared sentinel, compared by identity in RequestHandler. A newly built 418 response
     * is not the sentinel and would be served as a real response.
     */
    ResponseEntity NO_PROVIDED_RESPONSE = new ResponseEntity(HttpStatus.I_AM_A_TEAPOT);

    ResponseEntity provideResponse(String path);

    default ResponseEntity withCache(PluginResource pluginResource) {
        // Cached for one hour (max-age=3600).
        return ResponseEntity.ok()
                .cacheControl(CacheControl.maxAge(1, TimeUnit.HOURS))
                .body(pluginResource);
    }
}

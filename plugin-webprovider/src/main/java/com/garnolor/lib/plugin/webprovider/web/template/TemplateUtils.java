/*
 * Reads a plugin resource fully into memory and returns its bytes decoded as UTF-8, turning any
 * failure into an unchecked exception; the class is a helper with static methods only.
 */
package com.garnolor.lib.plugin.webprovider.web.template;

import com.garnolor.lib.plugin.webprovider.PluginResource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class TemplateUtils {

    public static String getTemplateContent(PluginResource templateResource) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // try-with-resources closes the stream before the buffer is decoded, even when the
            // copy fails.
            try (InputStream inputStream = templateResource.getInputStream()) {
                inputStream.transferTo(byteArrayOutputStream);
            }
            return byteArrayOutputStream.toString(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException("Could not get template content from the plugin resource file", e);
        }

    }

    private TemplateUtils() {
        // Throwing here also blocks creating an instance through reflection.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}

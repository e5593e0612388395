/*
 * Produces the final index page in four steps: it serializes a config object to JSON, puts that
 * JSON into an init script template, hashes the finished script, and places both the script and
 * its hash into the page template. The hash is returned next to the page, so a caller can pass it
 * to ContentSecurityPolicyConfiguration.getHeader and permit exactly this inline script under
 * script-src.
 */
package com.garnolor.lib.plugin.webprovider.web.template;

import com.garnolor.lib.plugin.webprovider.util.ObjectMapperUtils;
import com.garnolor.lib.plugin.webprovider.util.StringUtils;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * <p>Renders the GUI index html template based on PF bootstrap config</p>
 *
 * @param <T> data model type
 */
public class TemplateRenderer<T> {

    public static final String INIT_SCRIPT_VARIABLE = "{{initScript}}";

    public static final String INIT_SCRIPT_HASH_VARIABLE = "{{initScriptHash}}";

    public static final String CONFIG_JSON_VARIABLE = "{{bootstrapConfig}}";

    public final String templateContent;

    public final String initScriptTemplateContent;

    /**
     * Renders the index.html content with result of the {@link #initScriptTemplateContent} replaced into it.
     */
    public RenderedIndex render(T config) {
        try {
            String configJson = ObjectMapperUtils.jsonMapper().writeValueAsString(config);
            String initScript = this.initScriptTemplateContent.replace(CONFIG_JSON_VARIABLE, configJson);
            // Hashing after the JSON substitution makes the hash match the script text actually
            // placed in the page; a hash of the raw template would not match it.
            String initScriptHash = StringUtils.hash(initScript);
            String index = this.templateContent
                    .replace(INIT_SCRIPT_VARIABLE, initScript)
                    .replace(INIT_SCRIPT_HASH_VARIABLE, initScriptHash);
            return new RenderedIndex(index, initScriptHash);
        } catch (Exception e) {
            // Any failure, including a JSON serialization error, is thrown as an unchecked
            // exception that keeps the original cause.
            throw new RuntimeException("Could not render template because of unexpected error", e);
        }
    }

    public TemplateRenderer(final String templateContent, final String initScriptTemplateContent) {
        this.templateContent = templateContent;
        this.initScriptTemplateContent = initScriptTemplateContent;
    }

    @Data
    @AllArgsConstructor
    public static class RenderedIndex {

        String index;

        @Nullable
        String initScriptHash;

    }
}

package com.garnolor.lib.plugin.webprovider.web;

import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLogger;
import com.garnolor.lib.logging.semanticlogger.core.api.SemanticLoggerFactory;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.activation.FileTypeMap;

import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;

@Component
public class ContentTypeResolver {

    private static final SemanticLogger log = SemanticLoggerFactory.getLogger(ContentTypeResolver.class);

    private static final String DEFAULT_CONTENT_TYPE = MediaType.APPLICATION_OCTET_STREAM_VALUE;

    /**
     * Resolves the content type for the given path.
     * <p>
     * The default {@link FileTypeMap} is used to provide a better media type identification by extension.
     * In case the detection can't figure the media type, then the filesystem provided type detection is used as fallback.
     */
    public String resolve(Path filePath) {
        try {
            // Lowercased so the extension lookup ignores case, e.g. "Main.JS" is looked up as
            // "main.js".
            String contentType = FileTypeMap.getDefaultFileTypeMap().getContentType(filePath.toString().toLowerCase());
            // The default FileTypeMap answers application/octet-stream for unknown extensions, so
            // that value is treated as "unknown" and triggers the filesystem probe.
            if (DEFAULT_CONTENT_TYPE.equals(contentType)) {
                // May return null or throw IOException; both cases end in the default type below.
                contentType = Files.probeContentType(filePath);
            }
            //in case when both media type detection mechanisms fails, then a default content type is returned
            if (contentType != null) {
                return contentType;
            } else {
                logFailedResolution(filePath);
                return DEFAULT_CONTENT_TYPE;
            }
        } catch (Exception e) {
            // Any failure yields application/octet-stream instead of failing the response.
            logFailedResolution(filePath);
            return DEFAULT_CONTENT_TYPE;
        }
    }

    private void logFailedResolution(Path filePath) {
        log.actionId("contentTypeResolve").failure()
                .param("file", filePath)
                .trace();
    }
}

/*
 * Moves logging context data to and from header values. setupContext fills the current thread's
 * LoggingContext from two suppliers, keeping the given correlation ID or generating one and
 * replacing the properties with those decoded from the properties header. Properties travel as a
 * JSON object, UTF-8 encoded and then standard Base64, written by toHeaderValue and read back by
 * fromHeaderValue.
 */
package com.garnolor.lib.logging.context;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LoggingContextSerialization {

    public static final String CORRELATION_ID_HEADER_NAME = "X-Correlation-Id";
    public static final String CONTEXT_PROPERTIES_HEADER_NAME = "X-Context-Properties";

    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * The TypeReference makes the reader return a Map of String to String instead of a generic
     * object.
     */
    private static final ObjectReader reader = mapper.readerFor(new TypeReference<Map<String, String>>() {
    });
    private static final ObjectWriter writer = mapper.writer();

    /**
     * Copies correlation ID from given supplier to context, or generates new ID
     * if it is null or blank. Also sets the context properties decoded from the properties header.
     *
     * @param correlationIdSupplier   a correlation ID supplier
     * @param propertiesHeaderSupplier a context header supplier
     * @return returns correlation ID set into the context
     */
    @NotNull
    public static String setupContext(
            @NotNull Supplier<String> correlationIdSupplier,
            @NotNull Supplier<String> propertiesHeaderSupplier) {
        LoggingContext context = LoggingContext.getCurrentContext();
        String id = correlationIdSupplier.get();
        // A null, empty or whitespace-only ID such as "  " is replaced by a fresh six-character
        // ID.
        if (id == null || id.trim().isEmpty()) {
            id = UUIDCorrelationIdGenerator.INSTANCE.generateId();
        }
        context.setCorrelationId(id);
        Map<String, String> properties = fromHeaderValue(propertiesHeaderSupplier.get());
        // Replaces the whole map, so properties set earlier on this thread are dropped.
        context.setProperties(properties);
        return id;
    }

    @NotNull
    public static String toHeaderValue(@NotNull Map<@NotNull String, @NotNull String> properties) {
        try {
            String json = writer.writeValueAsString(properties);
            // Example: the map {"a":"b"} becomes the JSON {"a":"b"} and then the Base64 text
            // eyJhIjoiYiJ9.
            return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    @NotNull
    static Map<@NotNull String, @NotNull String> fromHeaderValue(@Nullable String propertiesHeaderValue) {
        // Null or empty input gives a new mutable map, which setupContext installs as the
        // context's properties.
        if (propertiesHeaderValue == null || propertiesHeaderValue.isEmpty()) {
            return new HashMap<>();
        }
        try {
            // Invalid Base64 fails here with the decoder's IllegalArgumentException, while invalid
            // JSON is wrapped in a RuntimeException below.
            String json = new String(Base64.getDecoder().decode(propertiesHeaderValue), StandardCharsets.UTF_8);
            return reader.readValue(json);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }
}

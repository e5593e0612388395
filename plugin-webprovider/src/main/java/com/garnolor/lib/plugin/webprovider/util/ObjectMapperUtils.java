package com.garnolor.lib.plugin.webprovider.util;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

/**
 * Utility class for {@link ObjectMapper}-related functions.
 */
public final class ObjectMapperUtils {
    private static final ObjectMapper JSON_MAPPER = new JsonMapper();

    /**
     * Pre-configured relaxed json {@link ObjectMapper}.
     * <p>
     * Allow unquoted field names, allow single quotes, allow backslash escaping any character, allow leading zeroes for numbers, allow trailing comma, allow Java comments.
     */
    private static final ObjectMapper RELAXED_JSON_MAPPER = JsonMapper.builder()
            .enable(JsonReadFeature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER)
            .enable(JsonReadFeature.ALLOW_JAVA_COMMENTS)
            .enable(JsonReadFeature.ALLOW_LEADING_ZEROS_FOR_NUMBERS)
            .enable(JsonReadFeature.ALLOW_SINGLE_QUOTES)
            .enable(JsonReadFeature.ALLOW_TRAILING_COMMA)
            .enable(JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES)
            .build();

    /**
     * @return {@link ObjectMapper} with json support
     */
    public static ObjectMapper jsonMapper() {
        // One shared instance with standard strict JSON parsing. Reconfiguring it would affect
        // every caller.
        return JSON_MAPPER;
    }

    /**
     * Returns {@link #RELAXED_JSON_MAPPER}.
     *
     * @return {@link #RELAXED_JSON_MAPPER}
     */
    public static ObjectMapper relaxedJsonMapper() {
        // The enabled features only relax reading. Output written with this mapper is still
        // standard JSON.
        return RELAXED_JSON_MAPPER;
    }

    private ObjectMapperUtils() {
        // Throwing here makes even reflective instantiation fail.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}

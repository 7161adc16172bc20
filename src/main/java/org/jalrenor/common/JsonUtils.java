/*
 * Converts objects to and from JSON through one Jackson mapper held by a single shared instance.
 * Jackson's checked failures become unchecked ones: IllegalArgumentException for values that can't
 * be written or strings that can't be parsed, and UncheckedIOException when reading from a file
 * fails.
 */
package org.jalrenor.common;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Writes objects to JSON and reads them back, through one shared Jackson mapper.
 */
public final class JsonUtils {

    private static final JsonUtils INSTANCE = new JsonUtils();

    /**
     * JSON fields with no matching property are ignored rather than failing the read, so a payload
     * with extra fields still maps onto the target type.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JsonUtils() {
    }

    public static JsonUtils getInstance() {
        return INSTANCE;
    }

    public String valueToString(Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Could not write " + value.getClass().getName() + " as JSON", e);
        }
    }

    public <T> T readValue(String json, Class<T> type) {
        try {
            return mapper.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Could not read " + type.getName() + " from JSON: " + e.getMessage(), e);
        }
    }

    public <T> T readValue(File file, Class<T> type) {
        try {
            return mapper.readValue(file, type);
        } catch (IOException e) {
            // Malformed JSON in a file also ends up here, because JsonProcessingException is an
            // IOException, so the file variant never throws IllegalArgumentException.
            throw new UncheckedIOException("Could not read " + type.getName() + " from " + file, e);
        }
    }
}

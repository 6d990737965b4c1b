/*
 * Converts between JSON text and objects through one preconfigured ObjectMapper, which every
 * caller shares once it is built.
 */
package com.milera.iasnative.utils;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;

/**
 * JSON和对象互转，按公共字段映射（OpenCV的Rect、Point也是公共字段），忽略不认识的键。
 */
public class JsonUtils {
    /**
     * Getters, setters and creators are hidden and only public fields are seen, so entity types
     * map field by field. Unknown keys are skipped when reading, and a type with no public fields
     * is written as {} instead of failing.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.PUBLIC_ONLY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    /**
     * Throws IOException on malformed JSON, or on a value that cannot fill a field's type.
     */
    public static <T> T readValue(String json, Class<T> valueType) throws IOException {
        return mapper.readValue(json, valueType);
    }

    public static String writeValueAsString(Object value) throws IOException {
        return mapper.writeValueAsString(value);
    }
}

package org.jalvirix.storage;

import java.util.Map;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A Storable turned into a plain map, with every null value left out, also in nested beans and
 * maps.
 */
public class CleanedJSonObject {
    private static final ObjectMapper MAPPER = SimpleMapper.createObjectMapper().setDefaultPropertyInclusion(JsonInclude.Value.construct(JsonInclude.Include.NON_NULL, JsonInclude.Include.NON_NULL));
    private final Object              storable;

    public CleanedJSonObject(final Object storable) {
        this.storable = storable;
    }

    public Map<String, Object> storableToMap() {
        return MAPPER.convertValue(storable, new TypeReference<Map<String, Object>>() {
        });
    }
}

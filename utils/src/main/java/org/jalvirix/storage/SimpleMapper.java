package org.jalvirix.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;

/**
 * The default JSONMapper, backed by Jackson. Pretty printing is on until switched off. Write and
 * parse failures surface as UncheckedIOException.
 */
public class SimpleMapper implements JSONMapper {
    private final ObjectMapper mapper      = createObjectMapper();
    private volatile boolean   prettyPrint = true;

    /**
     * The one place the storage rules are set: properties are the bean getters and setters
     * (fields are not looked at, non-public no-argument constructors are used), unknown keys are
     * ignored on read and beans without properties write as {}. Enums use their names.
     */
    static ObjectMapper createObjectMapper() {
        return JsonMapper.builder().visibility(PropertyAccessor.FIELD, Visibility.NONE).disable(MapperFeature.USE_GETTERS_AS_SETTERS).disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).disable(SerializationFeature.FAIL_ON_EMPTY_BEANS).build();
    }

    public void setPrettyPrintEnabled(final boolean enabled) {
        prettyPrint = enabled;
    }

    private ObjectWriter writer() {
        return prettyPrint ? mapper.writerWithDefaultPrettyPrinter() : mapper.writer();
    }

    private JavaType javaType(final TypeRef<?> type) {
        return mapper.getTypeFactory().constructType(type.getType());
    }

    @Override
    public byte[] objectToByteArray(final Object value) {
        try {
            return writer().writeValueAsBytes(value);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String objectToString(final Object value) {
        try {
            return writer().writeValueAsString(value);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public <T> T stringToObject(final String json, final TypeRef<T> type) {
        if (json == null) {
            return null;
        }
        try {
            return mapper.readValue(json, javaType(type));
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    <T> T inputStreamToObject(final InputStream is, final TypeRef<T> type) throws IOException {
        return mapper.readValue(is, javaType(type));
    }
}

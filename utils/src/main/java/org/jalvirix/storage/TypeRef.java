package org.jalvirix.storage;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Carries the (generic) target type for deserialization. Subclass it anonymously, as in
 * {@code new TypeRef<HashMap<String, X>>() {}}, to capture a generic type.
 */
public class TypeRef<T> {
    public static final TypeRef<Boolean> BOOLEAN = new TypeRef<Boolean>(Boolean.class);
    public static final TypeRef<String>  STRING  = new TypeRef<String>(String.class);
    public static final TypeRef<Object>  OBJECT  = new TypeRef<Object>(Object.class);

    private final Type                   type;

    /**
     * Takes T from the type argument of the anonymous subclass.
     */
    protected TypeRef() {
        final Type superClass = getClass().getGenericSuperclass();
        if (!(superClass instanceof ParameterizedType)) {
            throw new IllegalArgumentException("TypeRef created without a type argument");
        }
        type = ((ParameterizedType) superClass).getActualTypeArguments()[0];
    }

    public TypeRef(final Type type) {
        this.type = type;
    }

    Type getType() {
        return type;
    }
}

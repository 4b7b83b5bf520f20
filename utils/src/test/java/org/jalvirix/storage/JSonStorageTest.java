/*
 * Checks the JSON round trip of JSonStorage. A map of beans, each holding an enum, a list and a
 * map, is serialized and then restored through a TypeRef that carries the full generic type. The
 * same JSON is read again as plain nested maps to see what was written. Small inputs check enum
 * parsing, unknown keys and null.
 */
package org.jalvirix.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class JSonStorageTest {
    public static enum Mode {
        FAST,
        SAFE
    }

    /**
     * The test restores Bean from JSON, which needs a constructor. Its only no-argument
     * constructor is private and carries StorableAllowPrivateAccessModifier.
     */
    public static class Bean implements Storable {
        private Mode                 mode;
        private List<String>         names;
        private Map<String, Integer> sizes;

        @StorableAllowPrivateAccessModifier
        private Bean() {
        }

        public Bean(final Mode mode, final List<String> names, final Map<String, Integer> sizes) {
            this.mode = mode;
            this.names = names;
            this.sizes = sizes;
        }

        public Mode getMode() {
            return mode;
        }

        public void setMode(final Mode mode) {
            this.mode = mode;
        }

        public List<String> getNames() {
            return names;
        }

        public void setNames(final List<String> names) {
            this.names = names;
        }

        public Map<String, Integer> getSizes() {
            return sizes;
        }

        public void setSizes(final Map<String, Integer> sizes) {
            this.sizes = sizes;
        }

        /**
         * Not a property: it is neither written nor read.
         */
        public String _getSummary() {
            return mode + ":" + names;
        }
    }

    @Test
    public void roundTripWithGenericTypeRef() {
        final HashMap<String, Integer> sizes = new HashMap<String, Integer>();
        sizes.put("a.jar", 10);
        final HashMap<String, Bean> beans = new HashMap<String, Bean>();
        beans.put("one", new Bean(Mode.SAFE, Arrays.asList("x", "y"), sizes));

        final String json = JSonStorage.serializeToJson(beans);
        // The anonymous TypeRef subclass records HashMap<String, Bean> as its generic superclass,
        // so the values come back as Bean.
        final HashMap<String, Bean> restored = JSonStorage.restoreFromString(json, new TypeRef<HashMap<String, Bean>>() {
        });
        final Bean bean = restored.get("one");
        assertEquals(Mode.SAFE, bean.getMode());
        assertEquals(Arrays.asList("x", "y"), bean.getNames());
        assertEquals(sizes, bean.getSizes());

        // enums by name, _get methods left out, unknown keys ignored
        final Map<String, Object> plain = JSonStorage.restoreFromString(json, new TypeRef<Map<String, Map<String, Object>>>() {
        }).get("one");
        assertEquals("SAFE", plain.get("mode"));
        // Exactly three keys, mode, names and sizes, so _getSummary wrote nothing.
        assertEquals(3, plain.size());
        // The unknown key must not make this restore fail, and the enum is matched by its name.
        assertEquals(Mode.FAST, JSonStorage.restoreFromString("{\"mode\":\"FAST\",\"unknown\":1}", new TypeRef<Bean>(Bean.class) {
        }).getMode());
        // A null string restores to null.
        assertNull(JSonStorage.restoreFromString(null, TypeRef.STRING));
    }
}

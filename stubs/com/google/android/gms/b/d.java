// Stand-in for the analytics library's hit builders, which no registry serves.
package com.google.android.gms.b;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class d {
    /** Event hit: category and action. */
    public static class a {
        private final Map<String, String> hit = new HashMap<>();

        public a a(String category) {
            hit.put("&ec", category);
            return this;
        }

        public a b(String action) {
            hit.put("&ea", action);
            return this;
        }

        public Map<String, String> a() {
            Map<String, String> built = new HashMap<>(hit);
            built.put("&t", "event");
            return built;
        }
    }

    /** Screen-view hit. */
    public static class c {
        public Map<String, String> a() {
            return Collections.singletonMap("&t", "screenview");
        }
    }
}

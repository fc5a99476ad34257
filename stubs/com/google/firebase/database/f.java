// Stand-in for the realtime database library, which no registry serves: keeps values in memory.
package com.google.firebase.database;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class f {
    private static final f INSTANCE = new f();
    private static final Map<String, Object> VALUES = new HashMap<>();

    public static f a() {
        return INSTANCE;
    }

    public Ref a(String path) {
        return new Ref(path);
    }

    public static class Ref {
        private final String path;

        private Ref(String path) {
            this.path = path;
        }

        public void a(Object value) {
            // Kept only in this process; the real database also writes the value to its server.
            VALUES.put(path, value);
            Log.i("Database", path + " = " + value);
        }
    }
}

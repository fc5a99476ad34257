package io.nlopez.smartlocation.b;

/**
 * Logging contract; each level takes a format string and optional args.
 */
public interface b {
    // debug
    void a(String message, Object... args);
    // error with a throwable
    void a(Throwable throwable, String message, Object... args);
    // info
    void b(String message, Object... args);
    // warning
    void c(String message, Object... args);
    // error
    void d(String message, Object... args);
}

/*
 * Factory for the logging interface b. When enabled it returns a variant that writes each call to
 * android Log at the matching level, tagged with a method name taken from the call stack.
 * Otherwise it returns a variant that discards every call. Callers pick one instance up front and
 * log through it without checking the flag again.
 */
package io.nlopez.smartlocation.b;

import android.util.Log;

public class c {
    public static io.nlopez.smartlocation.b.b a(boolean isEnabled) {
        return isEnabled ? new a() : new b();
    }

    private static class a implements io.nlopez.smartlocation.b.b {
        // The method name three frames up the stack serves as the log tag
        private String a() {
            // Trace of the frames: index 0 is this method, 1 is the public logging method, and 2
            // is the code that called the logger. Index 3 is therefore the method one level above
            // that caller.
            return new Exception().getStackTrace()[3].getMethodName();
        }

        private String e(String message, Object... args) {
            // With no arguments the message is used verbatim and skips String.format, so a percent
            // sign in it is not read as a format specifier.
            return args.length != 0 ? String.format(message, args) : message;
        }

        @Override
        public void a(String message, Object... args) {
            Log.d(a(), e(message, args));
        }

        @Override
        public void a(Throwable throwable, String message, Object... args) {
            // The throwable goes to Log.e as well, so its stack trace is printed after the
            // formatted message.
            Log.e(a(), e(message, args), throwable);
        }

        @Override
        public void b(String message, Object... args) {
            Log.i(a(), e(message, args));
        }

        @Override
        public void c(String message, Object... args) {
            Log.w(a(), e(message, args));
        }

        @Override
        public void d(String message, Object... args) {
            Log.e(a(), e(message, args));
        }
    }

    /**
     * No-op variant returned when logging is off; every method ignores its arguments.
     */
    private static class b implements io.nlopez.smartlocation.b.b {

        @Override
        public void a(String message, Object... args) {
            // Empty
        }

        @Override
        public void a(Throwable throwable, String message, Object... args) {
            // Empty
        }

        @Override
        public void b(String message, Object... args) {
            // Empty
        }

        @Override
        public void c(String message, Object... args) {
            // Empty
        }

        @Override
        public void d(String message, Object... args) {
            // Empty
        }
    }
}

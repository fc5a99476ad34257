// Stand-in for the Play services task, which no registry serves: a task already complete.
package com.google.android.gms.e;

public class e<T> {
    private final boolean successful;

    public e(boolean successful) {
        this.successful = successful;
    }

    public boolean a() {
        return successful;
    }

    /** Calls the listener at once, as the task is complete. */
    public void a(a<T> listener) {
        // Runs on the calling thread before this returns; the real task posts the call to the main
        // thread.
        listener.a(this);
    }
}

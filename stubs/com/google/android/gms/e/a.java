// Stand-in for the Play services task completion listener, which no registry serves.
package com.google.android.gms.e;

public interface a<T> {
    void a(e<T> task);
}

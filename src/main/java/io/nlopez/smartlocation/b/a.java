/*
 * Callback interface with three overloads of a: int, Bundle, connection result.
 */
package io.nlopez.smartlocation.b;

import android.os.Bundle;

public interface a {
    void a(int i);
    void a(Bundle bundle);
    void a(com.google.android.gms.common.a connectionResult);
}

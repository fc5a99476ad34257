// Stand-in for the Play services connection result, which no registry serves: type only.
package com.google.android.gms.common;

public class a {
}

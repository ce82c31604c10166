// Stand-in for Google Play services' ConnectionResult (not runnable here): only the code the activities compare with.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}

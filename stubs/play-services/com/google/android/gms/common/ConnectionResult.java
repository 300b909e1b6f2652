// Stand-in for Google Play services (an ad service, not rebuilt): only the constant the SDK reads.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}

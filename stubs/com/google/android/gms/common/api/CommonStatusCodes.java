// Stand-in for Google Play services' CommonStatusCodes: a small replacement written for this
// project; only the code the app reads.
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SUCCESS = 0;
}

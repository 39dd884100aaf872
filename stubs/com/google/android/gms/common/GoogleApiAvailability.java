// Stand-in for Google Play services' GoogleApiAvailability: a small replacement written for this
// project; a plain stand-in for the Play services check that always reports them available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** A plain dialog naming the error code (never needed while services report available). */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        // Never null here; the real call can return null.
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (code " + errorCode + ").")
                .create();
    }
}

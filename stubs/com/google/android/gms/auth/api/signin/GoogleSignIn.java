// Stand-in for Google Play services' GoogleSignIn: a small replacement written for this project;
// a plain stand-in for the Google sign-in service. It never signs anyone in by itself: the
// result of a sign-in holds an account only when the result intent carries one in the extras
// below (put there by a test's or a run's own call).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    /** Result-intent extra: the signed-in account's id token (its presence means success). */
    public static final String EXTRA_ID_TOKEN = "com.google.android.gms.auth.api.signin.ID_TOKEN";
    /** Result-intent extra: the account's server auth code (optional). */
    public static final String EXTRA_SERVER_AUTH_CODE =
            "com.google.android.gms.auth.api.signin.SERVER_AUTH_CODE";

    /** The status code the real service gives a cancelled sign-in. */
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /** Nobody is signed in with the stand-in. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return null;
    }

    /** A completed task: the account from the intent's extras, or an ApiException. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String idToken = data == null ? null : data.getStringExtra(EXTRA_ID_TOKEN);
        if (idToken == null) {
            // Any failure counts as cancelled here; the real service also returns other status
            // codes.
            return Task.forException(new ApiException(SIGN_IN_CANCELLED, "no signed-in account"));
        }
        return Task.forResult(
                new GoogleSignInAccount(idToken, data.getStringExtra(EXTRA_SERVER_AUTH_CODE)));
    }
}

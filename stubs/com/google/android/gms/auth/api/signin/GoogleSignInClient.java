// Stand-in for Google Play services' GoogleSignInClient: a small replacement written for this
// project; part of the plain stand-in for the sign-in service. The sign-in intent names the
// requested options in its extras; nothing in the stand-in answers it with an account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public final class GoogleSignInClient {
    /** Action of the sign-in intent. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN)
                .putExtra("requestEmail", options.requestEmail)
                .putExtra("idTokenClientId", options.idTokenClientId)
                .putExtra("serverAuthCodeClientId", options.serverAuthCodeClientId);
    }

    /** Nobody is signed in, so signing out completes at once. */
    public Task<Void> signOut() {
        return Task.forResult(null);
    }
}

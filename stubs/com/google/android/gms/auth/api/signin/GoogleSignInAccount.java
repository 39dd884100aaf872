// Stand-in for Google Play services' GoogleSignInAccount: a small replacement written for this
// project; part of the plain stand-in for the sign-in service. Built by GoogleSignIn from the
// result intent's extras.
package com.google.android.gms.auth.api.signin;

/**
 * Has no getEmail, unlike the real account.
 */
public final class GoogleSignInAccount {
    private final String idToken;
    private final String serverAuthCode;

    GoogleSignInAccount(String idToken, String serverAuthCode) {
        this.idToken = idToken;
        this.serverAuthCode = serverAuthCode;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}

// Stand-in for Google Play services' ApiException: a small replacement written for this project;
// part of the plain stand-in for the sign-in service. Carries a status code.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final int statusCode;

    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}

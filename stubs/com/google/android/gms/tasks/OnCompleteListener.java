// Stand-in for Google Play services' OnCompleteListener: a small replacement written for this
// project; part of the plain stand-in for the sign-in service.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}

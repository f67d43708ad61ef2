/*
 * Stand-in for Google Play services' PendingResult (Play services is a host program on the device,
 * not served here as a working library). The stand-in services answer at once, so the result is
 * already known and is handed to the callback as soon as it is set.
 */
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}

/*
 * Stand-in for Google Play services' ConnectionResult. Google Play services is a host program on
 * the device, not served here as a working library; the stand-in client always connects, so the
 * result carries no error.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    private final String errorMessage;

    public ConnectionResult(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isSuccess() {
        return errorMessage == null;
    }
}

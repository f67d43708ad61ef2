/*
 * Stand-in for Google Play services' Status (Play services is a host program on the device, not
 * served here as a working library). Code 0 is success.
 */
package com.google.android.gms.common.api;

public class Status implements Result {
    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public boolean isSuccess() {
        return statusCode == 0;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }
}

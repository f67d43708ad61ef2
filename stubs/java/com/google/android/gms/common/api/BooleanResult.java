/*
 * Stand-in for Google Play services' BooleanResult (Play services is a host program on the device,
 * not served here as a working library): a status and a yes/no answer.
 */
package com.google.android.gms.common.api;

public class BooleanResult implements Result {
    private final Status status;
    private final boolean value;

    public BooleanResult(Status status, boolean value) {
        this.status = status;
        this.value = value;
    }

    public Status getStatus() {
        return status;
    }

    public boolean getValue() {
        return value;
    }
}

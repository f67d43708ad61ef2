/*
 * Stand-in for Google Play services' Result (Play services is a host program on the device, not
 * served here as a working library): the common type of answers handed to a ResultCallback.
 */
package com.google.android.gms.common.api;

public interface Result {
}

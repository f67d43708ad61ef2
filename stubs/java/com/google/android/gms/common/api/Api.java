/*
 * Stand-in for Google Play services' Api token (Play services is a host program on the device, not
 * served here as a working library). It only names which service a client asks for.
 */
package com.google.android.gms.common.api;

public final class Api<O> {
}

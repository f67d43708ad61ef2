/*
 * Stand-in for Google Play services' wallet (legacy Android Pay) API. Play services is a host program on
 * the device, not served here as a working library, and Google Pay is a billing service: the
 * stand-in answers "not ready to pay", so the app keeps its Android Pay button hidden.
 */
package com.google.android.gms.wallet;

public class PaymentMethodToken {
    private String token;

    public String getToken() {
        return token;
    }
}

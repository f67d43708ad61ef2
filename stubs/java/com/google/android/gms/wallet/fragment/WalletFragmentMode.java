/*
 * Stand-in for Google Play services' wallet (legacy Android Pay) fragment API. Play services is a host
 * program on the device, not served here as a working library, and Google Pay is a billing service.
 * The stand-in device is never ready to pay, so the app never shows this buy button.
 */
package com.google.android.gms.wallet.fragment;

public final class WalletFragmentMode {
    public static final int BUY_BUTTON = 1;
}

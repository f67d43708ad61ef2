/*
 * Stand-in for Google Play services' wallet (legacy Android Pay) fragment API. Play services is a host
 * program on the device, not served here as a working library, and Google Pay is a billing service.
 * The stand-in device is never ready to pay, so the app never shows this buy button.
 */
package com.google.android.gms.wallet.fragment;

public final class WalletFragmentStyle {
    private int buyButtonText;
    private int buyButtonAppearance;
    private int buyButtonWidth;

    public WalletFragmentStyle setBuyButtonText(int value) {
        buyButtonText = value;
        return this;
    }

    public WalletFragmentStyle setBuyButtonAppearance(int value) {
        buyButtonAppearance = value;
        return this;
    }

    public WalletFragmentStyle setBuyButtonWidth(int value) {
        buyButtonWidth = value;
        return this;
    }

    public static final class Dimension {
        public static final int MATCH_PARENT = -1;
    }
}

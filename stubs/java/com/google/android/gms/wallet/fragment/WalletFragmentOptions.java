/*
 * Stand-in for Google Play services' wallet (legacy Android Pay) fragment API. Play services is a host
 * program on the device, not served here as a working library, and Google Pay is a billing service.
 * The stand-in device is never ready to pay, so the app never shows this buy button.
 */
package com.google.android.gms.wallet.fragment;

public final class WalletFragmentOptions {
    private int environment;
    private WalletFragmentStyle fragmentStyle;
    private int theme;
    private int mode;

    private WalletFragmentOptions() {
    }

    public static Builder newBuilder() {
        return new WalletFragmentOptions().new Builder();
    }

    public final class Builder {
        public Builder setEnvironment(int value) {
            environment = value;
            return this;
        }

        public Builder setFragmentStyle(WalletFragmentStyle value) {
            fragmentStyle = value;
            return this;
        }

        public Builder setTheme(int value) {
            theme = value;
            return this;
        }

        public Builder setMode(int value) {
            mode = value;
            return this;
        }

        public WalletFragmentOptions build() {
            return WalletFragmentOptions.this;
        }
    }
}

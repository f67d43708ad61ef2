/*
 * Stand-in for Google Play services' wallet (legacy Android Pay) fragment API. Play services is a host
 * program on the device, not served here as a working library, and Google Pay is a billing service.
 * The stand-in device is never ready to pay, so the app never shows this buy button.
 */
package com.google.android.gms.wallet.fragment;

import com.google.android.gms.wallet.MaskedWalletRequest;

public final class WalletFragmentInitParams {
    private MaskedWalletRequest maskedWalletRequest;
    private int maskedWalletRequestCode;
    private String accountName;

    private WalletFragmentInitParams() {
    }

    public static Builder newBuilder() {
        return new WalletFragmentInitParams().new Builder();
    }

    public final class Builder {
        public Builder setMaskedWalletRequest(MaskedWalletRequest value) {
            maskedWalletRequest = value;
            return this;
        }

        public Builder setMaskedWalletRequestCode(int value) {
            maskedWalletRequestCode = value;
            return this;
        }

        public Builder setAccountName(String value) {
            accountName = value;
            return this;
        }

        public WalletFragmentInitParams build() {
            return WalletFragmentInitParams.this;
        }
    }
}

/*
 * Stand-in for Google Play services' wallet (legacy Android Pay) API. Play services is a host program on
 * the device, not served here as a working library, and Google Pay is a billing service: the
 * stand-in answers "not ready to pay", so the app keeps its Android Pay button hidden.
 */
package com.google.android.gms.wallet;

public final class FullWalletRequest {
    private Cart cart;
    private String googleTransactionId;

    private FullWalletRequest() {
    }

    public static Builder newBuilder() {
        return new FullWalletRequest().new Builder();
    }

    @Override
    public String toString() {
        return "FullWalletRequest[googleTransactionId=" + googleTransactionId + ", cart=" + cart + "]";
    }

    public final class Builder {
        public Builder setCart(Cart value) {
            cart = value;
            return this;
        }

        public Builder setGoogleTransactionId(String value) {
            googleTransactionId = value;
            return this;
        }

        public FullWalletRequest build() {
            return FullWalletRequest.this;
        }
    }
}

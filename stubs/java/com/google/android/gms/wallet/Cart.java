/*
 * Stand-in for Google Play services' wallet (legacy Android Pay) API. Play services is a host program on
 * the device, not served here as a working library, and Google Pay is a billing service: the
 * stand-in answers "not ready to pay", so the app keeps its Android Pay button hidden.
 */
package com.google.android.gms.wallet;

import java.util.ArrayList;
import java.util.List;

public final class Cart {
    private final List<LineItem> lineItems = new ArrayList<>();
    private String currencyCode;
    private String totalPrice;

    private Cart() {
    }

    public static Builder newBuilder() {
        return new Cart().new Builder();
    }

    @Override
    public String toString() {
        return "Cart[totalPrice=" + totalPrice + ", currencyCode=" + currencyCode + ", lineItems=" + lineItems + "]";
    }

    public final class Builder {
        public Builder addLineItem(LineItem lineItem) {
            lineItems.add(lineItem);
            return this;
        }

        public Builder setCurrencyCode(String code) {
            currencyCode = code;
            return this;
        }

        public Builder setTotalPrice(String price) {
            totalPrice = price;
            return this;
        }

        public Cart build() {
            return Cart.this;
        }
    }
}

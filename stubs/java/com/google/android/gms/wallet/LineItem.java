/*
 * Stand-in for Google Play services' wallet (legacy Android Pay) API. Play services is a host program on
 * the device, not served here as a working library, and Google Pay is a billing service: the
 * stand-in answers "not ready to pay", so the app keeps its Android Pay button hidden.
 */
package com.google.android.gms.wallet;

public final class LineItem {
    private String currencyCode;
    private String quantity;
    private String description;
    private String totalPrice;
    private String unitPrice;

    private LineItem() {
    }

    public static Builder newBuilder() {
        return new LineItem().new Builder();
    }

    @Override
    public String toString() {
        return "LineItem[description=" + description + ", quantity=" + quantity + ", unitPrice=" + unitPrice
                + ", totalPrice=" + totalPrice + ", currencyCode=" + currencyCode + "]";
    }

    public final class Builder {
        public Builder setCurrencyCode(String code) {
            currencyCode = code;
            return this;
        }

        public Builder setQuantity(String value) {
            quantity = value;
            return this;
        }

        public Builder setDescription(String value) {
            description = value;
            return this;
        }

        public Builder setTotalPrice(String value) {
            totalPrice = value;
            return this;
        }

        public Builder setUnitPrice(String value) {
            unitPrice = value;
            return this;
        }

        public LineItem build() {
            return LineItem.this;
        }
    }
}

/*
 * Stand-in for Google Play services' wallet (legacy Android Pay) API. Play services is a host program on
 * the device, not served here as a working library, and Google Pay is a billing service: the
 * stand-in answers "not ready to pay", so the app keeps its Android Pay button hidden.
 */
package com.google.android.gms.wallet;

public final class MaskedWalletRequest {
    private PaymentMethodTokenizationParameters paymentMethodTokenizationParameters;
    private String merchantName;
    private boolean shippingAddressRequired;
    private boolean phoneNumberRequired;
    private String estimatedTotalPrice;
    private String currencyCode;

    private MaskedWalletRequest() {
    }

    public static Builder newBuilder() {
        return new MaskedWalletRequest().new Builder();
    }

    public final class Builder {
        public Builder setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters parameters) {
            paymentMethodTokenizationParameters = parameters;
            return this;
        }

        public Builder setMerchantName(String name) {
            merchantName = name;
            return this;
        }

        public Builder setShippingAddressRequired(boolean required) {
            shippingAddressRequired = required;
            return this;
        }

        public Builder setPhoneNumberRequired(boolean required) {
            phoneNumberRequired = required;
            return this;
        }

        public Builder setEstimatedTotalPrice(String price) {
            estimatedTotalPrice = price;
            return this;
        }

        public Builder setCurrencyCode(String code) {
            currencyCode = code;
            return this;
        }

        public MaskedWalletRequest build() {
            return MaskedWalletRequest.this;
        }
    }
}

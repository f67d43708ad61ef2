/*
 * Stand-in for Google Play services' wallet (legacy Android Pay) API. Play services is a host program on
 * the device, not served here as a working library, and Google Pay is a billing service: the
 * stand-in answers "not ready to pay", so the app keeps its Android Pay button hidden.
 * The values are the ones the app's own code passes as literals in place of these names.
 */
package com.google.android.gms.wallet;

public final class WalletConstants {
    public static final int ENVIRONMENT_PRODUCTION = 1;
    public static final int THEME_LIGHT = 1;
    public static final int RESULT_ERROR = 1;
    public static final int PAYMENT_METHOD_TOKENIZATION_TYPE_PAYMENT_GATEWAY = 1;
    public static final String EXTRA_MASKED_WALLET = "com.google.android.gms.wallet.EXTRA_MASKED_WALLET";
    public static final String EXTRA_FULL_WALLET = "com.google.android.gms.wallet.EXTRA_FULL_WALLET";

    public static final class CardNetwork {
        public static final int AMEX = 1;
        public static final int DISCOVER = 2;
        public static final int JCB = 3;
        public static final int MASTERCARD = 4;
        public static final int VISA = 5;
        public static final int INTERAC = 6;
    }
}

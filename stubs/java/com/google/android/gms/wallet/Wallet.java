/*
 * Stand-in for Google Play services' wallet (legacy Android Pay) API. Play services is a host program on
 * the device, not served here as a working library, and Google Pay is a billing service: the
 * stand-in answers "not ready to pay", so the app keeps its Android Pay button hidden.
 */
package com.google.android.gms.wallet;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Wallet {
    public static final Api<WalletOptions> API = new Api<WalletOptions>();

    public static final Payments Payments = new Payments() {
        @Override
        public PendingResult<BooleanResult> isReadyToPay(GoogleApiClient client, IsReadyToPayRequest request) {
            return new PendingResult<>(new BooleanResult(new Status(0, null), false));
        }

        // Reached only after a masked wallet, which a device that is not ready to pay never gives.
        @Override
        public void loadFullWallet(GoogleApiClient client, FullWalletRequest request, int requestCode) {
        }
    };

    public static final class WalletOptions {
        private final int environment;
        private final int theme;

        private WalletOptions(int environment, int theme) {
            this.environment = environment;
            this.theme = theme;
        }

        public static final class Builder {
            private int environment;
            private int theme;

            public Builder setEnvironment(int environment) {
                this.environment = environment;
                return this;
            }

            public Builder setTheme(int theme) {
                this.theme = theme;
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions(environment, theme);
            }
        }
    }
}

/*
 * Stand-in for the Stripe Android SDK's TokenCallback (Stripe is a billing service that can't run
 * here).
 */
package com.stripe.android;

import com.stripe.android.model.Token;

public interface TokenCallback {
    void onSuccess(Token token);

    void onError(Exception error);
}

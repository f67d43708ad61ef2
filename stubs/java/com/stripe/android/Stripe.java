/*
 * Stand-in for the Stripe Android SDK's Stripe client (Stripe is a billing service that can't run
 * here). createToken makes no call out: it checks the card as a card form would and answers on the
 * main looper, as the SDK does, with a token made from the card,
 * "tok_<brand>_<last4>_<16 random hex digits>" (e.g. "tok_visa_4242_3f2a9c417b0e5d61"), or with
 * an error carrying the check's message. Tokenising a card is not a payment: the charge itself is
 * made (and declined) by the web-service stand-in.
 */
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.UUID;

public class Stripe {

    public Stripe(Context context, String publishableKey) {
    }

    public void createToken(final Card card, final TokenCallback callback) {
        final String error = card.validationError();
        final String tokenId = "tok_" + card.getBrand().toLowerCase().replace(" ", "") + "_" + card.getLast4() + "_"
                + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null)
                    callback.onSuccess(new Token(tokenId));
                else
                    callback.onError(new Exception(error));
            }
        });
    }
}

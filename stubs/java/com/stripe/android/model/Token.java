/*
 * Stand-in for the Stripe Android SDK's Token (Stripe is a billing service that can't run here):
 * the id handed to the app's web service in place of the card.
 */
package com.stripe.android.model;

public class Token {
    private final String id;

    public Token(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}

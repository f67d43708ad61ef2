/*
 * Stand-in for the Stripe Android SDK's TokenParser (Stripe is a billing service that can't run
 * here): reads a token's JSON, {"id": ...}.
 */
package com.stripe.android.net;

import com.stripe.android.model.Token;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenParser {
    public static Token parseToken(String json) throws JSONException {
        return new Token(new JSONObject(json).getString("id"));
    }
}

package com.valvazo.Autowash.server;

import java.util.Map;

/**
 * The web-service calls of one part of the app (see the register method).
 */
public final class LoyaltyEndpoints {

    private LoyaltyEndpoints() {
    }

    public static void register(Map<String, Endpoint> routes) {
    }
}

// Stand-in for the card billing service behind the web service (charging a card can't be done
// here): it answers unpaid unless a test switches it to paid.
package com.valvazo.Autowash.server;

/**
 * Stand-in answer of the card billing service (a charge needs a real card processor, which can't
 * be had here). Every endpoint that charges, pre-authorises, subscribes or updates a card asks
 * {@link #paid}; while it is false (always, outside tests) it answers {@link #DECLINED}. Only
 * tests may set it to true; Store.reset() sets it back to false.
 */
public final class Billing {
    public static boolean paid = false;

    public static final String DECLINED = "Your card was declined.";

    private Billing() {
    }
}

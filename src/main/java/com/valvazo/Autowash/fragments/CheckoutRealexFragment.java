package com.valvazo.Autowash.fragments;

/**
 * The order review when the card processor is Realex: the same review as Moneris' (lines, pickup
 * location and time, referral code, the balance applied), handing the amounts to Realex's hosted
 * payment page, CheckoutRealexHostedPaymentPageFragment.
 */
public class CheckoutRealexFragment extends CheckoutMonerisFragment {

    @Override
    protected String paymentFragmentId() {
        return "CheckoutRealexHostedPaymentPage";
    }

}

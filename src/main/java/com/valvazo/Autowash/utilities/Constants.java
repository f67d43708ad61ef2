package com.valvazo.Autowash.utilities;

import android.graphics.Color;

/**
 * White-label settings of this build: the card processor the payment screens use and the
 * background colour of the onboarding screens.
 */
public class Constants {

	public enum PaymentProcessor { STRIPE, REALEX, MONERIS }

	// TabsActivity loads the "Stripe", "Realex" or "Moneris" variant of a payment fragment by it.
	public static PaymentProcessor PAYMENT_PROCESSOR = PaymentProcessor.STRIPE;

	public static final int ONBOARDING_VIEW_BACKGROUND_COLOR = Color.rgb(21, 101, 192);

}

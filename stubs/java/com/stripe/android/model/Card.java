/*
 * Stand-in for the Stripe Android SDK's Card (Stripe is a billing service that can't run here).
 * A card as typed into the stand-in CardInputWidget. The checks below are the ones a card form
 * makes before it asks for a token (number length and Luhn sum, expiry, CVC); the stand-in
 * CardInputWidget and Stripe share them.
 */
package com.stripe.android.model;

import java.util.Calendar;

public class Card {
    private final String number;
    private final int expMonth;
    private final int expYear;
    private final String cvc;

    /** expYear is the full year, e.g. 2030. */
    public Card(String number, int expMonth, int expYear, String cvc) {
        this.number = (number == null) ? "" : number.replaceAll("[^0-9]", "");
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = (cvc == null) ? "" : cvc.trim();
    }

    public String getBrand() {
        int prefix2 = number.length() >= 2 ? Integer.parseInt(number.substring(0, 2)) : -1;
        int prefix4 = number.length() >= 4 ? Integer.parseInt(number.substring(0, 4)) : -1;
        if (prefix2 == 34 || prefix2 == 37)
            return "American Express";
        if (prefix4 == 6011 || prefix2 == 65 || (prefix4 >= 6440 && prefix4 <= 6499))
            return "Discover";
        if (prefix4 >= 3528 && prefix4 <= 3589)
            return "JCB";
        if (prefix2 == 36 || prefix2 == 38 || prefix2 == 39 || (prefix4 >= 3000 && prefix4 <= 3059))
            return "Diners Club";
        if (number.startsWith("4"))
            return "Visa";
        if ((prefix2 >= 51 && prefix2 <= 55) || (prefix4 >= 2221 && prefix4 <= 2720))
            return "MasterCard";
        if (prefix2 == 62)
            return "UnionPay";
        return "Unknown";
    }

    public String getLast4() {
        return number.length() >= 4 ? number.substring(number.length() - 4) : number;
    }

    /** Null when the card passes a card form's checks, else the message to show. */
    public String validationError() {
        if (!isValidNumber(number))
            return "Your card's number is invalid.";
        if (expMonth < 1 || expMonth > 12)
            return "Your card's expiration month is invalid.";
        if (!isValidExpiry(expMonth, expYear))
            return "Your card has expired.";
        if (!isValidCvc(cvc))
            return "Your card's security code is invalid.";
        return null;
    }

    /** 13 to 19 digits whose Luhn sum is a multiple of 10. */
    public static boolean isValidNumber(String digits) {
        if (digits == null || !digits.matches("[0-9]{13,19}"))
            return false;
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9)
                    digit -= 9;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /** A month 1-12 of this month or later (the card is good through the end of its month). */
    public static boolean isValidExpiry(int month, int year) {
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        int thisMonth = now.get(Calendar.MONTH) + 1;
        return month >= 1 && month <= 12 && (year > thisYear || (year == thisYear && month >= thisMonth));
    }

    public static boolean isValidCvc(String cvc) {
        return cvc != null && cvc.matches("[0-9]{3,4}");
    }
}

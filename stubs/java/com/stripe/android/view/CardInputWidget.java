/*
 * Stand-in for the Stripe Android SDK's CardInputWidget (Stripe is a billing service that can't
 * run here). A row of three fields, found by their hints: "Card number", "MM/YY" (also MMYY or
 * MM/YYYY) and "CVC". getCard() is null until they form a card that passes the card checks. The
 * listener hears onFocusChange("card_number" / "expiry_date" / "cvc") when a field gains focus,
 * and the matching on...Complete() each time an edit leaves that field complete.
 */
package com.stripe.android.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.stripe.android.model.Card;

/**
 * Builds the card form from three plain EditText fields, weighted 2:1:1, and checks them with
 * Card's static checks after every edit. The Stripe widget uses its own formatting fields with a
 * brand icon and moves focus to the next field once one is complete. This stub does no formatting,
 * shows no icon and never moves focus.
 */
public class CardInputWidget extends LinearLayout {
    private static final String FIELD_NUMBER = "card_number";
    private static final String FIELD_EXPIRY = "expiry_date";
    private static final String FIELD_CVC = "cvc";

    private final EditText numberField;
    private final EditText expiryField;
    private final EditText cvcField;
    private CardInputListener cardInputListener;

    public CardInputWidget(Context context) {
        this(context, null);
    }

    public CardInputWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        numberField = addField(context, "Card number", InputType.TYPE_CLASS_NUMBER, 2f, FIELD_NUMBER);
        expiryField = addField(context, "MM/YY", InputType.TYPE_CLASS_DATETIME, 1f, FIELD_EXPIRY);
        cvcField = addField(context, "CVC", InputType.TYPE_CLASS_NUMBER, 1f, FIELD_CVC);
    }

    public Card getCard() {
        int[] expiry = expiry();
        Card card = new Card(numberField.getText().toString(), expiry[0], expiry[1], cvcField.getText().toString());
        return (card.validationError() == null) ? card : null;
    }

    public void setCardInputListener(CardInputListener cardInputListener) {
        this.cardInputListener = cardInputListener;
    }

    public void clear() {
        numberField.setText("");
        expiryField.setText("");
        cvcField.setText("");
    }

    private EditText addField(Context context, String hint, int inputType, float weight, final String fieldName) {
        EditText field = new EditText(context);
        field.setId(View.generateViewId());
        field.setHint(hint);
        field.setContentDescription(hint);
        field.setInputType(inputType);
        field.setSingleLine(true);
        addView(field, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        field.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus && cardInputListener != null)
                    cardInputListener.onFocusChange(fieldName);
            }
        });
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                fieldEdited(fieldName);
            }
        });
        return field;
    }

    private void fieldEdited(String fieldName) {
        if (cardInputListener == null)
            return;
        if (FIELD_NUMBER.equals(fieldName) && Card.isValidNumber(numberField.getText().toString().replaceAll("[^0-9]", "")))
            cardInputListener.onCardComplete();
        else if (FIELD_EXPIRY.equals(fieldName) && Card.isValidExpiry(expiry()[0], expiry()[1]))
            cardInputListener.onExpirationComplete();
        else if (FIELD_CVC.equals(fieldName) && Card.isValidCvc(cvcField.getText().toString().trim()))
            cardInputListener.onCvcComplete();
    }

    /** {month, full year} from "MM/YY", "MMYY" or "MM/YYYY"; {0, 0} when it is none of these. */
    private int[] expiry() {
        String digits = expiryField.getText().toString().replaceAll("[^0-9]", "");
        if (digits.length() != 4 && digits.length() != 6)
            return new int[] {0, 0};
        int year = Integer.parseInt(digits.substring(2));
        return new int[] {Integer.parseInt(digits.substring(0, 2)), (digits.length() == 4) ? 2000 + year : year};
    }

    public interface CardInputListener {
        void onFocusChange(String focusField);

        void onCardComplete();

        void onExpirationComplete();

        void onCvcComplete();
    }
}

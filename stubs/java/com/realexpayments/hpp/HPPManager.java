/*
 * Stand-in for the Realex HPP Android SDK's HPPManager (Realex is a billing service, and its SDK
 * is not served here). newInstance() gives a fragment that stands in for the hosted payment page:
 * - it POSTs the payment fields as JSON (MERCHANT_ID, ACCOUNT, AMOUNT, CURRENCY and each
 *   supplementary data key as given) to the request-producer URL;
 * - it shows the amount and currency with a "Pay" and a "Cancel" button (Pay is enabled once the
 *   producer has answered);
 * - Pay POSTs the producer's JSON answer to the response-consumer URL, reads the consumer's JSON
 *   answer with Gson into the type argument of the host activity's HPPManagerListener and hands it
 *   to hppManagerCompletedWithResult;
 * - Cancel calls hppManagerCancelled; an HTTP failure of either request calls
 *   hppManagerFailedWithError with the answer's body text (or Volley's message) as the message.
 * Once it has reported, the page removes itself. The hosted page URL itself is not loaded.
 */
package com.realexpayments.hpp;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class HPPManager {
    private static final String ARG_PRODUCER_URL = "com.realexpayments.hpp.PRODUCER_URL";
    private static final String ARG_CONSUMER_URL = "com.realexpayments.hpp.CONSUMER_URL";
    private static final String ARG_FIELDS = "com.realexpayments.hpp.FIELDS";

    private String hppURL;
    private String hppRequestProducerURL;
    private String hppResponseConsumerURL;
    private final Map<String, String> fields = new LinkedHashMap<>();
    private final Map<String, String> supplementaryData = new LinkedHashMap<>();

    public void setHppURL(String hppURL) {
        this.hppURL = hppURL;
    }

    public void setHppRequestProducerURL(String hppRequestProducerURL) {
        this.hppRequestProducerURL = hppRequestProducerURL;
    }

    public void setHppResponseConsumerURL(String hppResponseConsumerURL) {
        this.hppResponseConsumerURL = hppResponseConsumerURL;
    }

    public void setMerchantId(String merchantId) {
        fields.put("MERCHANT_ID", merchantId);
    }

    public void setAccount(String account) {
        fields.put("ACCOUNT", account);
    }

    public void setAmount(String amount) {
        fields.put("AMOUNT", amount);
    }

    public void setCurrency(String currency) {
        fields.put("CURRENCY", currency);
    }

    public void setSupplementaryData(String key, String value) {
        supplementaryData.put(key, value);
    }

    public Fragment newInstance() {
        Map<String, String> all = new LinkedHashMap<>(fields);
        all.putAll(supplementaryData);
        Bundle arguments = new Bundle();
        arguments.putString(ARG_PRODUCER_URL, hppRequestProducerURL);
        arguments.putString(ARG_CONSUMER_URL, hppResponseConsumerURL);
        arguments.putString(ARG_FIELDS, new JSONObject(all).toString());
        Fragment fragment = new PaymentPageFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /** The stand-in hosted payment page. */
    public static class PaymentPageFragment extends Fragment {
        private static RequestQueue requestQueue;
        private JSONObject producerAnswer;
        private Button payButton;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Context context = inflater.getContext();
            final JSONObject fields;
            try {
                fields = new JSONObject(getArguments().getString(ARG_FIELDS));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }

            LinearLayout page = new LinearLayout(context);
            page.setOrientation(LinearLayout.VERTICAL);
            TextView amountText = new TextView(context);
            amountText.setText(amountText(fields.optString("AMOUNT"), fields.optString("CURRENCY")));
            page.addView(amountText);
            payButton = new Button(context);
            payButton.setText("Pay");
            payButton.setEnabled(false);
            payButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    payButton.setEnabled(false);
                    post(getArguments().getString(ARG_CONSUMER_URL), producerAnswer, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            completed(response);
                        }
                    });
                }
            });
            page.addView(payButton);
            Button cancelButton = new Button(context);
            cancelButton.setText("Cancel");
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HPPManagerListener<?> listener = close();
                    if (listener != null)
                        listener.hppManagerCancelled();
                }
            });
            page.addView(cancelButton);

            if (requestQueue == null)
                requestQueue = Volley.newRequestQueue(context.getApplicationContext());
            post(getArguments().getString(ARG_PRODUCER_URL), fields, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    producerAnswer = response;
                    payButton.setEnabled(true);
                }
            });
            return page;
        }

        /** "10.00 USD" for AMOUNT "1000" (minor units) and CURRENCY "USD". */
        private static String amountText(String amount, String currency) {
            try {
                return String.format(Locale.US, "%.2f %s", Long.parseLong(amount) / 100.0, currency);
            } catch (NumberFormatException e) {
                return amount + " " + currency;
            }
        }

        private void post(String url, JSONObject body, Response.Listener<JSONObject> listener) {
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, body, listener, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    String message = error.getMessage();
                    if (error.networkResponse != null && error.networkResponse.data != null && error.networkResponse.data.length > 0)
                        message = new String(error.networkResponse.data, StandardCharsets.UTF_8).trim();
                    failed(new HPPError(message != null ? message : error.getClass().getSimpleName(), error));
                }
            });
            request.setShouldCache(false);
            requestQueue.add(request);
        }

        @SuppressWarnings("unchecked")
        private void completed(JSONObject consumerAnswer) {
            if (getActivity() == null)
                return;
            Object result;
            try {
                result = new Gson().fromJson(consumerAnswer.toString(), listenerResultType());
            } catch (RuntimeException e) {
                failed(new HPPError("Unreadable payment result: " + e.getMessage(), e));
                return;
            }
            HPPManagerListener<Object> listener = (HPPManagerListener<Object>) close();
            if (listener != null)
                listener.hppManagerCompletedWithResult(result);
        }

        private void failed(HPPError error) {
            HPPManagerListener<?> listener = close();
            if (listener != null)
                listener.hppManagerFailedWithError(error);
        }

        /** Removes this page and returns the host activity as the listener (null once detached). */
        private HPPManagerListener<?> close() {
            if (getActivity() == null)
                return null;
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            return (HPPManagerListener<?>) getActivity();
        }

        /** T of the host activity's HPPManagerListener<T>, looked for up its class chain. */
        private Type listenerResultType() {
            for (Class<?> c = getActivity().getClass(); c != null; c = c.getSuperclass()) {
                for (Type type : c.getGenericInterfaces()) {
                    if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == HPPManagerListener.class)
                        return ((ParameterizedType) type).getActualTypeArguments()[0];
                }
            }
            return Object.class;
        }
    }
}

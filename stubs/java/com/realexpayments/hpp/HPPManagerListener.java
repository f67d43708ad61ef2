/*
 * Stand-in for the Realex HPP Android SDK's HPPManagerListener (Realex is a billing service, and
 * its SDK is not served here). The host activity implements it; T is the type the response
 * consumer's JSON is read into.
 */
package com.realexpayments.hpp;

public interface HPPManagerListener<T> {
    void hppManagerCompletedWithResult(T result);

    void hppManagerFailedWithError(HPPError error);

    void hppManagerCancelled();
}

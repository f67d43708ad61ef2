/*
 * Stand-in for the Realex HPP Android SDK's HPPError (Realex is a billing service, and its SDK is
 * not served here): why the stand-in payment page failed.
 */
package com.realexpayments.hpp;

public class HPPError extends Exception {
    public HPPError(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Wraps a response code and builds the message once, with the code appended. isSuccess compares
 * the code with IabHelper's OK code, so every other code, including the helper's negative ones,
 * counts as failure.
 */
package com.example.util;

/**
 * The outcome of an IabHelper operation: a billing response code (0 is success) or one of the
 * helper's own negative codes, with a message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // For example, (3, "Billing service unavailable on device.") gives "Billing service
        // unavailable on device. (response: 3)", and a null message gives just "(response: 3)".
        mMessage = (message == null ? "" : message + " ") + "(response: " + response + ")";
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}

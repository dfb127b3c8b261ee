/*
 * Wraps the outcome of a billing operation as a response code and a message; it is a success only
 * when the code equals IabHelper.BILLING_RESPONSE_RESULT_OK, and a failure otherwise.
 */
package com.obviren.erc0127.purchase;

/**
 * The outcome of a billing operation: the billing response code and a message.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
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

    @Override
    public String toString() {
        // The message comes before the code: message "m" with response 3 prints "IabResult: m
        // (3)".
        return "IabResult: " + mMessage + " (" + mResponse + ")";
    }
}

package com.obviren.erc0127.exception;

/**
 * An error found in the app itself, with the code that APIResult takes over.
 */
public class LocalException extends Exception {
    private final int errorCode;

    public LocalException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

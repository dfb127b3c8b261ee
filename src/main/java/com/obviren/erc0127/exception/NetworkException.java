package com.obviren.erc0127.exception;

/**
 * A failed server call: a non-200 answer or an I/O error.
 */
public class NetworkException extends Exception {
    public NetworkException(String message, Throwable cause) {
        super(message, cause);
    }

    public NetworkException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}

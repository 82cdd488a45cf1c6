package com.android.vending.billing.util;

/**
 * Stands in for the in-app-billing sample's Base64 error (outside code, not served): thrown when
 * text is not valid Base64.
 */
public class Base64DecoderException extends Exception {
    public Base64DecoderException(String message, Throwable cause) {
        super(message, cause);
    }
}

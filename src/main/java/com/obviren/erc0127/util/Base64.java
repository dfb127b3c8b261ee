/*
 * Encodes and decodes with java.util's URL-safe alphabet, with '=' padding optional on encode;
 * decoding trims surrounding whitespace and accepts input with or without padding.
 */
package com.obviren.erc0127.util;

/**
 * URL-safe Base64 for StringUtil's zip helpers.
 */
public class Base64 {
    public static String encodeWebSafe(byte[] source, boolean doPadding) {
        java.util.Base64.Encoder encoder = java.util.Base64.getUrlEncoder();
        return (doPadding ? encoder : encoder.withoutPadding()).encodeToString(source);
    }

    public static byte[] decodeWebSafe(String text) {
        return java.util.Base64.getUrlDecoder().decode(text.trim());
    }
}

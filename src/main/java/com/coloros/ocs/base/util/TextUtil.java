package com.coloros.ocs.base.util;

public final class TextUtil {
    /**
     * Returns the text as it is.
     */
    public static String normalize(String text) {
        // A null text comes back as null, so callers that need a non-null value must check it
        // themselves.
        return text;
    }
}

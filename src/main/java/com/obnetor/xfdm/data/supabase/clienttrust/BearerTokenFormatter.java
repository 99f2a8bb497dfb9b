/*
 * Builds an HTTP Authorization header value by putting "Bearer " before a token, through the
 * shared singleton instance.
 */
package com.obnetor.xfdm.data.supabase.clienttrust;

import kotlin.text.StringsKt;

public final class BearerTokenFormatter {
    public final static BearerTokenFormatter instance = new BearerTokenFormatter();

    public final String toBearerHeader(String token) {
        if (token == null) {
            return null;
        }
        // Blank means empty or whitespace only, so "  " gives null; a non-blank token is kept
        // untrimmed, so " abc" gives "Bearer  abc".
        String trimmed = token != null ? StringsKt.isBlank(token) ? null : token : null;
        if (trimmed == null) {
            return null;
        }
        return "Bearer " + trimmed;
    }
}

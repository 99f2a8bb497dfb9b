/*
 * Holds six compiled regular expressions as static constants with a getter for each, so callers
 * share one compiled copy instead of building patterns on every call.
 */
package com.obnetor.xfdm.core.observability;

import kotlin.text.Regex;

public abstract class ValidationPatterns {
    /**
     * Anchored: a lowercase letter followed by up to 31 characters from a-z, 0-9 or hyphen, so a
     * slug runs 1 to 32 characters.
     */
    public static final Regex SLUG_PATTERN = new Regex("^[a-z][a-z0-9-]{0,31}$");
    /**
     * Unanchored and case-insensitive, so the word token anywhere in the text, as in mytokens,
     * counts as a match.
     */
    public static final Regex SENSITIVE_CONTENT_PATTERN = new Regex("(?i)(https?://|bearer\\s|eyJ[a-zA-Z0-9_-]{8,}|token|secret|captcha|proof|[?&][^=]{1,32}=)");
    public static final Regex SAFE_KEY_PATTERN = new Regex("^[A-Za-z0-9_.:$-]{1,128}$");
    /**
     * For example, 123456 or any run of 16 hex digits matches, while 12345 does not.
     */
    public static final Regex IDENTIFIER_LIKE_PATTERN = new Regex("(?i)^(?:[0-9a-f]{16,}|[0-9a-f]{8}-[0-9a-f-]{27,}|[0-9]{6,})$");
    public static final Regex UUID_PATTERN = new Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");
    public static final Regex EMAIL_PATTERN = new Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}$");

    public static final Regex getEmailPattern() {
        return EMAIL_PATTERN;
    }

    public static final Regex getUuidPattern() {
        return UUID_PATTERN;
    }

    public static final Regex getIdentifierLikePattern() {
        return IDENTIFIER_LIKE_PATTERN;
    }

    public static final Regex getSafeKeyPattern() {
        return SAFE_KEY_PATTERN;
    }

    public static final Regex getSlugPattern() {
        return SLUG_PATTERN;
    }

    public static final Regex getSensitiveContentPattern() {
        return SENSITIVE_CONTENT_PATTERN;
    }
}

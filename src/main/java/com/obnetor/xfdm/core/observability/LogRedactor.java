/*
 * Finds and masks tokens and media links in log text using regular expressions kept as static
 * fields beside a shared INSTANCE. containsSensitiveData asks whether any of five patterns
 * matches, isMediaUrl adds playback-endpoint and file-extension tests, and redact replaces matches
 * with angle-bracket placeholders in a fixed order. Null never fails: both checks return false and
 * redact returns null.
 */
package com.obnetor.xfdm.core.observability;

import java.util.Collection;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class LogRedactor {
    public static final LogRedactor INSTANCE;

    static {
        LogRedactor logRedactor = new LogRedactor();
        INSTANCE = logRedactor;
    }

    public static final Regex MEDIA_URL_PATTERN = new Regex("(?i)\\b[a-z][a-z0-9+.-]*://[^\\s\"'<>)\\]]+");
    /**
     * The lookbehind rejects names embedded in a longer word, so ?t=1 and &token=x match but at=1
     * does not.
     */
    public static final Regex QUERY_PARAM_PATTERN = new Regex("(?i)(?<![A-Za-z0-9_])[?&]?(sign|pt|t|token|sig|expires|key|session)=[^&\\s\"'<>]*");
    public static final Regex JWT_PATTERN = new Regex("eyJ[A-Za-z0-9_-]{8,}(\\.[A-Za-z0-9_-]+)*");
    public static final Regex XFDM_HEADER_PATTERN = new Regex("(?i)x-xfdm-[a-z0-9-]*(\\s*[:=]\\s*[^\\s,;\"']*)?");
    public static final Regex BEARER_PATTERN = new Regex("(?i)bearer\\s+[A-Za-z0-9._~+/-]+=*");
    public static final Regex ISSUE_PLAYBACK_PATTERN = new Regex("(?i)issue-[a-z]+-playback[^\\s\"']*");
    /**
     * ISSUE_PLAYBACK_PATTERN is left out, so bare issue-x-playback text is not reported as
     * sensitive even though redact masks it.
     */
    public static final List SENSITIVE_PATTERNS = CollectionsKt.listOf(new Regex[]{MEDIA_URL_PATTERN, QUERY_PARAM_PATTERN, JWT_PATTERN, XFDM_HEADER_PATTERN, BEARER_PATTERN});

    public final boolean containsSensitiveData(String value) {
        if (value != null) {
            Iterable iterable = SENSITIVE_PATTERNS;
            if (!(iterable instanceof Collection) || !((Collection) iterable).isEmpty()) {
                for (Regex regex : (Iterable<Regex>) iterable) {
                    if (regex.containsMatchIn(value)) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    public final boolean isMediaUrl(String value) {
        if (value == null) {
            return false;
        } else {
            // Any single test suffices, ignoring case: clip.TS and a.ts?x=1 qualify, while a.tsx
            // does not.
            if (!ISSUE_PLAYBACK_PATTERN.containsMatchIn(value) && !QUERY_PARAM_PATTERN.containsMatchIn(value) && !StringsKt.contains(value, ".m3u8", true) && !StringsKt.contains(value, ".mp4", true) && !StringsKt.contains(value, ".ts?", true) && !StringsKt.endsWith(value, ".ts", true)) {
                return false;
            }
            return true;
        }
    }

    public final String redact(String value) {
        if (value != null) {
            if (value.length() != 0) {
                // URLs are masked first, so a ?token=x inside a link disappears into <media-url>
                // rather than yielding <redacted-param>.
                String withoutUrls = MEDIA_URL_PATTERN.replace(value, "<media-url>");
                String withoutEndpoints = ISSUE_PLAYBACK_PATTERN.replace(withoutUrls, "<issue-endpoint>");
                // Bearer runs before JWT, so Bearer eyJ... collapses to one <bearer> instead of
                // Bearer <jwt>.
                String withoutBearer = BEARER_PATTERN.replace(withoutEndpoints, "<bearer>");
                String withoutJwt = JWT_PATTERN.replace(withoutBearer, "<jwt>");
                String withoutHeaders = XFDM_HEADER_PATTERN.replace(withoutJwt, "<xfdm-header>");
                withoutHeaders = QUERY_PARAM_PATTERN.replace(withoutHeaders, "<redacted-param>");
                return withoutHeaders;
            }
            return value;
        }
        return value;
    }
}

package com.obnetor.xfdm.data.supabase.avatar;

import kotlin.text.StringsKt;

/**
 * Trims a path and maps an empty result to null.
 */
public abstract class AvatarPathUtils {
    /**
     * Accessor that forwards unchanged to trimToNull.
     */
    public static final String access$trimToNull(String str) {
        return trimToNull(str);
    }

    public static final String trimToNull(String str) {
        // For example, " a/b.png " gives "a/b.png", and "   " or null gives null.
        if (str == null) return null;
        String valueOf = StringsKt.trim(str).toString();
        return valueOf.length() > 0 ? valueOf : null;
    }
}

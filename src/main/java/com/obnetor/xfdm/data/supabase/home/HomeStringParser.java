package com.obnetor.xfdm.data.supabase.home;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;

public abstract class HomeStringParser {
    public static final String toDisplayString(JsonElement amount) {
        return contentOrEmpty(amount);
    }

    /**
     * Any Throwable from jsonPrimitive or contentOrNull, or a null result, yields "". Callers therefore cannot tell a
     * failure from genuinely empty content.
     */
    public static final String contentOrEmpty(JsonElement amount) {
        String stringOrNull = "";
        String it;
        try {
            it = JsonElementKt.getContentOrNull(JsonElementKt.getJsonPrimitive(amount));
        } catch (Throwable throwable) {
            it = null;
        }
        if (it != null) {
            stringOrNull = it;
        }
        return stringOrNull;
    }
}

package com.obnetor.xfdm.data.supabase.home;

import kotlin.Result;
import kotlin.ResultKt;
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
        Object value;
        try {
            Result.Companion companion = Result.Companion;
            value = Result.constructor_impl(JsonElementKt.getContentOrNull(JsonElementKt.getJsonPrimitive(amount)));
        } catch (Throwable throwable) {
            Result.Companion companion2 = Result.Companion;
            value = Result.constructor_impl(ResultKt.createFailure(throwable));
        }
        String it = (String) (Result.isFailure_impl(value) ? null : value);
        if (it != null) {
            stringOrNull = it;
        }
        return stringOrNull;
    }
}

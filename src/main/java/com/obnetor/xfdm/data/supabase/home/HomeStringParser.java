package com.obnetor.xfdm.data.supabase.home;

import kotlin.Result;
import kotlin.ResultKt;
import ta.i;
import ta.k;

public abstract class HomeStringParser {
    public static final String toDisplayString(i amount) {
        return contentOrEmpty(amount);
    }

    /**
     * Any Throwable from k.m or k.f, or a null result, yields "". Callers therefore cannot tell a
     * failure from genuinely empty content.
     */
    public static final String contentOrEmpty(i amount) {
        String stringOrNull = "";
        Object value;
        try {
            Result.Companion companion = Result.Companion;
            value = Result.constructor_impl(k.f(k.m(amount)));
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

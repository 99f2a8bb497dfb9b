/*
 * Shared stateless Function1 that casts its argument to java.lang.reflect.ParameterizedType and
 * returns w_2.l of it; other types fail the cast.
 */
package kotlin.reflect.jvm.internal;

import java.lang.reflect.ParameterizedType;

import kotlin.jvm.functions.Function1;

public class t_2 implements Function1 {
    public static final t_2 f = new t_2();

    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object obj) {
        return w_2.l((ParameterizedType) obj);
    }
}

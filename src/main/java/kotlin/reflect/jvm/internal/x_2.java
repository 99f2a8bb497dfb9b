/*
 * Shared stateless Function1 that casts its argument to the km package's s_2 type and returns
 * d0_2.a of it.
 */
package kotlin.reflect.jvm.internal;

import kotlin.jvm.functions.Function1;

public class x_2 implements Function1 {
    public static final x_2 f = new x_2();

    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object obj) {
        return d0_2.a((kotlin.reflect.jvm.internal.impl.km.s_2) obj);
    }
}

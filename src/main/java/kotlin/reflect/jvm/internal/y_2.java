/*
 * Shared stateless Function1 that casts its argument to the km package's s_2 type and returns
 * d0_2.b of it.
 */
package kotlin.reflect.jvm.internal;

import kotlin.jvm.functions.Function1;

public class y_2 implements Function1 {
    public static final y_2 f = new y_2();

    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object obj) {
        return d0_2.b((kotlin.reflect.jvm.internal.impl.km.s_2) obj);
    }
}

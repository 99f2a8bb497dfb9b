/*
 * Shared stateless Function1 that casts its argument to the impl.name type f and returns y8_2.d of
 * it.
 */
package kotlin.reflect.jvm.internal;

import kotlin.jvm.functions.Function1;

public class u8_2 implements Function1 {
    public static final u8_2 f = new u8_2();

    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object obj) {
        return y8_2.d((kotlin.reflect.jvm.internal.impl.name.f) obj);
    }
}

/*
 * Shared stateless Function1 casting its argument to KParameter and returning y8_2.c of it; other
 * argument types throw ClassCastException.
 */
package kotlin.reflect.jvm.internal;

import kotlin.jvm.functions.Function1;
import kotlin.reflect.KParameter;

public class t8_2 implements Function1 {
    public static final t8_2 f = new t8_2();

    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object obj) {
        return y8_2.c((KParameter) obj);
    }
}

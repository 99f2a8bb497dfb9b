/*
 * Single shared Function1 that casts its argument to KParameter and returns y8_2.b of it; other
 * argument types throw ClassCastException.
 */
package kotlin.reflect.jvm.internal;

import kotlin.jvm.functions.Function1;
import kotlin.reflect.KParameter;

public class s8_2 implements Function1 {
    public static final s8_2 f = new s8_2();

    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object obj) {
        return y8_2.b((KParameter) obj);
    }
}

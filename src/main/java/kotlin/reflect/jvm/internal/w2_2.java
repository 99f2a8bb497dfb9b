/*
 * Shared stateless Function1 that casts its argument to KParameter and returns x2_2.y of it; other
 * types throw ClassCastException.
 */
package kotlin.reflect.jvm.internal;

import kotlin.jvm.functions.Function1;
import kotlin.reflect.KParameter;

public class w2_2 implements Function1 {
    public static final w2_2 f = new w2_2();

    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object obj) {
        return x2_2.y((KParameter) obj);
    }
}

/*
 * Shared stateless Function1 that casts its argument to KFunction and returns w_2.n of it; other
 * types throw ClassCastException.
 */
package kotlin.reflect.jvm.internal;

import kotlin.jvm.functions.Function1;
import kotlin.reflect.KFunction;

public class v_2 implements Function1 {
    public static final v_2 f = new v_2();

    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object obj) {
        return w_2.n((KFunction) obj);
    }
}

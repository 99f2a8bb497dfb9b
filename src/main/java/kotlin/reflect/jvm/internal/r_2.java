/*
 * Shared stateless Function1 that casts its argument to Class and returns w_2.j of it.
 */
package kotlin.reflect.jvm.internal;

import kotlin.jvm.functions.Function1;

public class r_2 implements Function1 {
    public static final r_2 f = new r_2();

    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object obj) {
        return w_2.j((Class) obj);
    }
}

/*
 * Function1 fixed to a boolean at construction; each invoke casts its argument to kotlin.reflect.q
 * and returns y8_2.e with the flag first.
 */
package kotlin.reflect.jvm.internal;

import kotlin.jvm.functions.Function1;

public class v8_2 implements Function1 {
    public final boolean f;

    public v8_2(boolean f) {
        this.f = f;
    }

    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object obj) {
        return y8_2.e(this.f, (kotlin.reflect.q) obj);
    }
}

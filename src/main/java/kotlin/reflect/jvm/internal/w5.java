/*
 * Function0 capturing a b6 and a b6.a_2 and passing them, b6 first, to b6.a_2.d whenever invoke is
 * called.
 */
package kotlin.reflect.jvm.internal;

import kotlin.jvm.functions.Function0;

public class w5 implements Function0 {
    public final b6 f;
    public final b6.a_2 g;

    public w5(b6 f, b6.a_2 g) {
        this.f = f;
        this.g = g;
    }

    @Override // kotlin.jvm.functions.Function0
    public Object invoke() {
        return b6.a_2.d(this.f, this.g);
    }
}

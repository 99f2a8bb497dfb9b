/*
 * Function0 capturing a y6_2 and an s5 and passing them, y6_2 first, to y6_2.m0 whenever invoke is
 * called.
 */
package kotlin.reflect.jvm.internal;

import kotlin.jvm.functions.Function0;

public class w6_2 implements Function0 {
    public final y6_2 f;
    public final s5 g;

    public w6_2(y6_2 f, s5 g) {
        this.f = f;
        this.g = g;
    }

    @Override // kotlin.jvm.functions.Function0
    public Object invoke() {
        return y6_2.m0(this.f, this.g);
    }
}

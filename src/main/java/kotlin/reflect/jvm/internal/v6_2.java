/*
 * Function0 capturing an s5 and a y6_2 and passing them, s5 first, to y6_2.l0 each time invoke is
 * called.
 */
package kotlin.reflect.jvm.internal;

import kotlin.jvm.functions.Function0;

public class v6_2 implements Function0 {
    public final s5 f;
    public final y6_2 g;

    public v6_2(s5 f, y6_2 g) {
        this.f = f;
        this.g = g;
    }

    @Override // kotlin.jvm.functions.Function0
    public Object invoke() {
        return y6_2.l0(this.f, this.g);
    }
}

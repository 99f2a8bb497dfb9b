/*
 * Function0 capturing a b7 and a g9_2 and passing them, b7 first, to b7.n each time invoke is
 * called.
 */
package kotlin.reflect.jvm.internal;

import kotlin.jvm.functions.Function0;

public class z6 implements Function0 {
    public final b7 f;
    public final g9_2 g;

    public z6(b7 f, g9_2 g) {
        this.f = f;
        this.g = g;
    }

    @Override // kotlin.jvm.functions.Function0
    public Object invoke() {
        return b7.n(this.f, this.g);
    }
}

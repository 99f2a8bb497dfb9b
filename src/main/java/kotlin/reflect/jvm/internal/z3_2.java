/*
 * Function0 that keeps an x3_2.c and returns x3_2.c.t of it each time invoke runs.
 */
package kotlin.reflect.jvm.internal;

import kotlin.jvm.functions.Function0;

public class z3_2 implements Function0 {
    public final x3_2.c f;

    public z3_2(x3_2.c f) {
        this.f = f;
    }

    @Override // kotlin.jvm.functions.Function0
    public Object invoke() {
        return x3_2.c.t(this.f);
    }
}

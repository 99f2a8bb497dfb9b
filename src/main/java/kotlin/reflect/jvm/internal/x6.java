/*
 * Function0 that keeps a y6_2 and returns y6_2.n0 of it each time invoke runs.
 */
package kotlin.reflect.jvm.internal;

import kotlin.jvm.functions.Function0;

public class x6 implements Function0 {
    public final y6_2 f;

    public x6(y6_2 f) {
        this.f = f;
    }

    @Override // kotlin.jvm.functions.Function0
    public Object invoke() {
        return y6_2.n0(this.f);
    }
}

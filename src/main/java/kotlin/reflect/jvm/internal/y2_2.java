/*
 * Function0 that keeps a z2_2 and returns z2_2.n of it each time invoke runs.
 */
package kotlin.reflect.jvm.internal;

import kotlin.jvm.functions.Function0;

public class y2_2 implements Function0 {
    public final z2_2 f;

    public y2_2(z2_2 f) {
        this.f = f;
    }

    @Override // kotlin.jvm.functions.Function0
    public Object invoke() {
        return z2_2.n(this.f);
    }
}

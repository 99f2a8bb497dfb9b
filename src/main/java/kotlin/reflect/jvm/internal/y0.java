/*
 * Function0 that keeps a z0_2 and returns z0_2.h0 of it each time invoke runs.
 */
package kotlin.reflect.jvm.internal;

import kotlin.jvm.functions.Function0;

public class y0 implements Function0 {
    public final z0_2 f;

    public y0(z0_2 f) {
        this.f = f;
    }

    @Override // kotlin.jvm.functions.Function0
    public Object invoke() {
        return z0_2.h0(this.f);
    }
}

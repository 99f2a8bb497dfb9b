/*
 * Function0 that keeps an x0 and returns x0.R of it each time invoke runs.
 */
package kotlin.reflect.jvm.internal;

import kotlin.jvm.functions.Function0;

public class v0_2 implements Function0 {
    public final x0 f;

    public v0_2(x0 f) {
        this.f = f;
    }

    @Override // kotlin.jvm.functions.Function0
    public Object invoke() {
        return x0.R(this.f);
    }
}

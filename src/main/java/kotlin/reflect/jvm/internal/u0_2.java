/*
 * Function0 that keeps an x0 and returns x0.Q of it each time invoke runs.
 */
package kotlin.reflect.jvm.internal;

import kotlin.jvm.functions.Function0;

public class u0_2 implements Function0 {
    public final x0 f;

    public u0_2(x0 f) {
        this.f = f;
    }

    @Override // kotlin.jvm.functions.Function0
    public Object invoke() {
        return x0.Q(this.f);
    }
}

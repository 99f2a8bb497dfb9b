/*
 * Function0 that keeps an x3_2 and returns x3_2.t of it each time invoke runs.
 */
package kotlin.reflect.jvm.internal;

import kotlin.jvm.functions.Function0;

public class u3_2 implements Function0 {
    public final x3_2 f;

    public u3_2(x3_2 f) {
        this.f = f;
    }

    @Override // kotlin.jvm.functions.Function0
    public Object invoke() {
        return x3_2.t(this.f);
    }
}

/*
 * Function0 that keeps an x2_2 and returns x2_2.w of it each time invoke runs.
 */
package kotlin.reflect.jvm.internal;

import kotlin.jvm.functions.Function0;

public class u2_2 implements Function0 {
    public final x2_2 f;

    public u2_2(x2_2 f) {
        this.f = f;
    }

    @Override // kotlin.jvm.functions.Function0
    public Object invoke() {
        return x2_2.w(this.f);
    }
}

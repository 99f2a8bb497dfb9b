/*
 * Function0 that keeps an x1_2 and returns x1_2.a0 of it each time invoke runs.
 */
package kotlin.reflect.jvm.internal;

import kotlin.jvm.functions.Function0;

public class v1_2 implements Function0 {
    public final x1_2 f;

    public v1_2(x1_2 f) {
        this.f = f;
    }

    @Override // kotlin.jvm.functions.Function0
    public Object invoke() {
        return x1_2.a0(this.f);
    }
}

/*
 * Function0 that keeps a b6 and returns b6.n0 of it each time invoke runs.
 */
package kotlin.reflect.jvm.internal;

import kotlin.jvm.functions.Function0;

public class u5 implements Function0 {
    public final b6 f;

    public u5(b6 f) {
        this.f = f;
    }

    @Override // kotlin.jvm.functions.Function0
    public Object invoke() {
        return b6.n0(this.f);
    }
}

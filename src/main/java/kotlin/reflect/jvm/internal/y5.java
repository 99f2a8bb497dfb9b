/*
 * Function0 that keeps a b6.a_2 and returns b6.a_2.f of it each time invoke runs.
 */
package kotlin.reflect.jvm.internal;

import kotlin.jvm.functions.Function0;

public class y5 implements Function0 {
    public final b6.a_2 f;

    public y5(b6.a_2 f) {
        this.f = f;
    }

    @Override // kotlin.jvm.functions.Function0
    public Object invoke() {
        return b6.a_2.f(this.f);
    }
}

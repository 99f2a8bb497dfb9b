/*
 * Function0 that keeps a b6 and returns b6.a_2.e of it each time invoke runs.
 */
package kotlin.reflect.jvm.internal;

import kotlin.jvm.functions.Function0;

public class x5 implements Function0 {
    public final b6 f;

    public x5(b6 f) {
        this.f = f;
    }

    @Override // kotlin.jvm.functions.Function0
    public Object invoke() {
        return b6.a_2.e(this.f);
    }
}

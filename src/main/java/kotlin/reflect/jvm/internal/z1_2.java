/*
 * Function0 that keeps an a2_2 and returns a2_2.b0 of it each time invoke runs.
 */
package kotlin.reflect.jvm.internal;

import kotlin.jvm.functions.Function0;

public class z1_2 implements Function0 {
    public final a2_2 f;

    public z1_2(a2_2 f) {
        this.f = f;
    }

    @Override // kotlin.jvm.functions.Function0
    public Object invoke() {
        return a2_2.b0(this.f);
    }
}

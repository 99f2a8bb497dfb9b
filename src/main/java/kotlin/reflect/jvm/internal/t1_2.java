/*
 * Function0 that keeps a u1_2 and returns u1_2.b0 of it each time invoke runs.
 */
package kotlin.reflect.jvm.internal;

import kotlin.jvm.functions.Function0;

public class t1_2 implements Function0 {
    public final u1_2 f;

    public t1_2(u1_2 f) {
        this.f = f;
    }

    @Override // kotlin.jvm.functions.Function0
    public Object invoke() {
        return u1_2.b0(this.f);
    }
}

/*
 * Function0 that keeps the u1_2 given at construction and returns u1_2.a0 of it on each invoke.
 */
package kotlin.reflect.jvm.internal;

import kotlin.jvm.functions.Function0;

public class s1_2 implements Function0 {
    public final u1_2 f;

    public s1_2(u1_2 f) {
        this.f = f;
    }

    @Override // kotlin.jvm.functions.Function0
    public Object invoke() {
        return u1_2.a0(this.f);
    }
}

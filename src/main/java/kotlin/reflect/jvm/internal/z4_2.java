/*
 * Function0 capturing a types.r0_2 value and a KClassImpl and passing them in that order to
 * KClassImpl.b_2.s; the call runs only when invoke is called, not at construction.
 */
package kotlin.reflect.jvm.internal;

import kotlin.jvm.functions.Function0;

public class z4_2 implements Function0 {
    public final kotlin.reflect.jvm.internal.impl.types.r0_2 f;
    public final KClassImpl g;

    public z4_2(kotlin.reflect.jvm.internal.impl.types.r0_2 f, KClassImpl g) {
        this.f = f;
        this.g = g;
    }

    @Override // kotlin.jvm.functions.Function0
    public Object invoke() {
        return KClassImpl.b_2.s(this.f, this.g);
    }
}

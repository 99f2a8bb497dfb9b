/*
 * Function0 capturing a KClassImpl.b_2 and a KClassImpl, then passing both, b_2 first, to
 * KClassImpl.b_2.q on each invoke, so that call waits until needed.
 */
package kotlin.reflect.jvm.internal;

import kotlin.jvm.functions.Function0;

public class x4_2 implements Function0 {
    public final KClassImpl.b_2 f;
    public final KClassImpl g;

    public x4_2(KClassImpl.b_2 f, KClassImpl g) {
        this.f = f;
        this.g = g;
    }

    @Override // kotlin.jvm.functions.Function0
    public Object invoke() {
        return KClassImpl.b_2.q(this.f, this.g);
    }
}

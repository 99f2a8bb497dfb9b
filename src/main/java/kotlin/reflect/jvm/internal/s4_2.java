/*
 * Function0 holding a KClassImpl and returning KClassImpl.b_2.l for it on every invoke, so the
 * call runs only when requested.
 */
package kotlin.reflect.jvm.internal;

import kotlin.jvm.functions.Function0;

public class s4_2 implements Function0 {
    public final KClassImpl f;

    public s4_2(KClassImpl f) {
        this.f = f;
    }

    @Override // kotlin.jvm.functions.Function0
    public Object invoke() {
        return KClassImpl.b_2.l(this.f);
    }
}

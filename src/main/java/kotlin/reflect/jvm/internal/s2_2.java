/*
 * Function0 holding an x2_2 and returning x2_2.t applied to it each time invoke is called.
 */
package kotlin.reflect.jvm.internal;

import kotlin.jvm.functions.Function0;

public class s2_2 implements Function0 {
    public final x2_2 f;

    public s2_2(x2_2 f) {
        this.f = f;
    }

    @Override // kotlin.jvm.functions.Function0
    public Object invoke() {
        return x2_2.t(this.f);
    }
}

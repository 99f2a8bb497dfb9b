/*
 * Function0 holding an x3_2.b_2 instance and deferring the static x3_2.b_2.t call on it until
 * invoke is called.
 */
package kotlin.reflect.jvm.internal;

import kotlin.jvm.functions.Function0;

public class y3_2 implements Function0 {
    public final x3_2.b_2 f;

    public y3_2(x3_2.b_2 f) {
        this.f = f;
    }

    @Override // kotlin.jvm.functions.Function0
    public Object invoke() {
        return x3_2.b_2.t(this.f);
    }
}

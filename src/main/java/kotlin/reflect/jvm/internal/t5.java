/*
 * Function0 that keeps an s5 and returns s5.b_2.a of it each time invoke runs.
 */
package kotlin.reflect.jvm.internal;

import kotlin.jvm.functions.Function0;

public class t5 implements Function0 {
    public final s5 f;

    public t5(s5 f) {
        this.f = f;
    }

    @Override // kotlin.jvm.functions.Function0
    public Object invoke() {
        return s5.b_2.a(this.f);
    }
}

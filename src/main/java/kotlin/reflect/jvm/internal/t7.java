/*
 * Function0 that keeps a u7 and returns u7.K of it each time invoke runs.
 */
package kotlin.reflect.jvm.internal;

import kotlin.jvm.functions.Function0;

public class t7 implements Function0 {
    public final u7 f;

    public t7(u7 f) {
        this.f = f;
    }

    @Override // kotlin.jvm.functions.Function0
    public Object invoke() {
        return u7.K(this.f);
    }
}

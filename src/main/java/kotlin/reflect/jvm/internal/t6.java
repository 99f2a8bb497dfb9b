/*
 * Function0 that keeps a u6 and returns u6.N of it each time invoke runs.
 */
package kotlin.reflect.jvm.internal;

import kotlin.jvm.functions.Function0;

public class t6 implements Function0 {
    public final u6 f;

    public t6(u6 f) {
        this.f = f;
    }

    @Override // kotlin.jvm.functions.Function0
    public Object invoke() {
        return u6.N(this.f);
    }
}

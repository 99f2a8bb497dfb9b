/*
 * Function0 capturing an x0 and a String at construction and passing both to x0.P, in that order,
 * whenever invoke is called.
 */
package kotlin.reflect.jvm.internal;

import kotlin.jvm.functions.Function0;

public class t0 implements Function0 {
    public final x0 f;
    public final String g;

    public t0(x0 f, String g) {
        this.f = f;
        this.g = g;
    }

    @Override // kotlin.jvm.functions.Function0
    public Object invoke() {
        return x0.P(this.f, this.g);
    }
}

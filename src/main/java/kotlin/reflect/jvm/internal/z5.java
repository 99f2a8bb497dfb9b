/*
 * Function0 capturing a b6.a_2 and a b6 and passing them, a_2 first, to b6.a_2.g whenever invoke
 * is called.
 */
package kotlin.reflect.jvm.internal;

import kotlin.jvm.functions.Function0;

public class z5 implements Function0 {
    public final b6.a_2 f;
    public final b6 g;

    public z5(b6.a_2 f, b6 g) {
        this.f = f;
        this.g = g;
    }

    @Override // kotlin.jvm.functions.Function0
    public Object invoke() {
        return b6.a_2.g(this.f, this.g);
    }
}

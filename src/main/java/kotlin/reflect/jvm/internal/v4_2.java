/*
 * Function0 holding a KClassImpl.b_2 instance and deferring the static KClassImpl.b_2.o call on it
 * until invoke is called.
 */
package kotlin.reflect.jvm.internal;

import kotlin.jvm.functions.Function0;

public class v4_2 implements Function0 {
    public final KClassImpl.b_2 f;

    public v4_2(KClassImpl.b_2 f) {
        this.f = f;
    }

    @Override // kotlin.jvm.functions.Function0
    public Object invoke() {
        return KClassImpl.b_2.o(this.f);
    }
}

/*
 * Function0 that holds a String and returns y8_2.f of it each time invoke runs.
 */
package kotlin.reflect.jvm.internal;

import kotlin.jvm.functions.Function0;

public class w8_2 implements Function0 {
    public final String f;

    public w8_2(String f) {
        this.f = f;
    }

    @Override // kotlin.jvm.functions.Function0
    public Object invoke() {
        return y8_2.f(this.f);
    }
}

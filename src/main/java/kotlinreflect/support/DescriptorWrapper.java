/*
 * Holds a descriptor and, only when invoke() runs, passes it to ClickableModifiers.wrap and
 * returns the result.
 */
package kotlinreflect.support;

import kotlin.jvm.functions.Function0;
import kotlin.reflect.jvm.internal.impl.descriptors.c0_2;

public class DescriptorWrapper implements Function0 {
    public final c0_2 descriptor;

    public DescriptorWrapper(c0_2 descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public Object invoke() {
        return ClickableModifiers.wrap(this.descriptor);
    }
}

package kotlinreflect.typed;

import kotlin.reflect.jvm.internal.impl.types.r0_2;

/** A typed element that also exposes a descriptor. */
public interface DescribedTyped extends Typed {
    @Override
    r0_2 getType();

    /**
     * Implementers must supply this descriptor as well as the type.
     */
    kotlin.reflect.jvm.internal.impl.descriptors.d getDescriptor();

}

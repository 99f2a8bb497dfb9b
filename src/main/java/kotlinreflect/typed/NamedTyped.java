package kotlinreflect.typed;

import kotlin.reflect.jvm.internal.impl.types.r0_2;

/** Type representing a named typed. */
public interface NamedTyped extends SubTyped {

    /**
     * Name of the element; getType() is inherited unchanged from SubTyped.
     */
    kotlin.reflect.jvm.internal.impl.name.f getName();

    @Override
    r0_2 getType();
}

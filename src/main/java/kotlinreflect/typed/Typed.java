package kotlinreflect.typed;

import kotlin.reflect.jvm.internal.impl.types.r0_2;

/** Type representing an typed. */
public interface Typed {
    /**
     * Root accessor that SubTyped, NamedTyped and DescribedTyped redeclare unchanged.
     */
    r0_2 getType();
}

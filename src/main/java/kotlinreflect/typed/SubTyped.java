package kotlinreflect.typed;

import kotlin.reflect.jvm.internal.impl.types.r0_2;

/** Type representing a sub-typed. */
public interface SubTyped extends Typed {
    /**
     * Redeclares Typed.getType() with the same return type and adds no new contract.
     */
    @Override
    r0_2 getType();
}

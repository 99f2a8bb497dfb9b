/*
 * Captures one PrimitiveType and defers work until invoke(). At that point it passes the type to
 * PrimitiveType.accessor$PrimitiveType$lambda0 and returns that result.
 */
package kotlinreflect.support;

import kotlin.jvm.functions.Function0;
import kotlin.reflect.jvm.internal.impl.builtins.PrimitiveType;

public class PrimitiveTypeLambda0 implements Function0 {
    public final PrimitiveType primitiveType;

    public PrimitiveTypeLambda0(PrimitiveType primitiveType) {
        this.primitiveType = primitiveType;
    }

    @Override
    public Object invoke() {
        return PrimitiveType.accessor$PrimitiveType$lambda0(this.primitiveType);
    }
}

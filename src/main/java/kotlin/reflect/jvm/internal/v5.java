/*
 * Shared stateless Function2 that casts its first argument to the deserialization k0_2 type and
 * its second to ProtoBuf$Property, then returns b6.o0 of both in that order.
 */
package kotlin.reflect.jvm.internal;

import kotlin.jvm.functions.Function2;
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf$Property;

public class v5 implements Function2 {
    public static final v5 f = new v5();

    @Override // kotlin.jvm.functions.Function2
    public Object invoke(Object obj, Object obj2) {
        return b6.o0((kotlin.reflect.jvm.internal.impl.serialization.deserialization.k0_2) obj, (ProtoBuf$Property) obj2);
    }
}

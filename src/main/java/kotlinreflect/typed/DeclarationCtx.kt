/*
 * Like ClassCtx but holding a declaration descriptor; receiver type and optional parent go to Ctx,
 * and toString shows only the descriptor.
 */
package kotlinreflect.typed

import kotlin.reflect.jvm.internal.impl.descriptors.a_2
import kotlin.reflect.jvm.internal.impl.name.f
import kotlin.reflect.jvm.internal.impl.types.r0_2

class DeclarationCtx(
    val declarationDescriptor: a_2,
    receiverType: r0_2,
    override val name: f?,
    parent: Typed?,
) : Ctx(receiverType, parent), NamedTyped {
    override fun toString(): String {
        return "Cxt { $declarationDescriptor }"
    }
}

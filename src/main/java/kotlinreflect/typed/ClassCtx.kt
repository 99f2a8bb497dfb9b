/*
 * Context for a class: holds its descriptor and optional name, hands receiver type and parent to
 * Ctx, and prints type with descriptor.
 */
package kotlinreflect.typed

import kotlin.reflect.jvm.internal.impl.descriptors.d
import kotlin.reflect.jvm.internal.impl.name.f
import kotlin.reflect.jvm.internal.impl.types.r0_2

class ClassCtx(
    val classDescriptor: d,
    receiverType: r0_2,
    override val name: f?,
    parent: Typed?,
) : Ctx(receiverType, parent), NamedTyped {

    override fun toString(): String {
        return "$type: Ctx { $classDescriptor }"
    }
}

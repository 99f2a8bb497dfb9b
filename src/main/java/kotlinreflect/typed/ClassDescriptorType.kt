/*
 * Wraps a class descriptor whose identity is the descriptor alone: equals and hashCode compare
 * only classDescriptor, so instances with different parents are equal, and type is recomputed from
 * the descriptor on every access.
 */
package kotlinreflect.typed

import kotlin.reflect.jvm.internal.impl.descriptors.d
import kotlin.reflect.jvm.internal.impl.types.c1_2

open class ClassDescriptorType(
    val classDescriptor: d,
    parent: ClassDescriptorType?,
) : SubTyped, DescribedTyped {
    // the given parent, or this instance when there is none
    val root: ClassDescriptorType = parent ?: this

    final override val descriptor = classDescriptor
    override val type: c1_2 get() = classDescriptor.o()

    override fun equals(other: Any?): Boolean {
        val otherType = other as? ClassDescriptorType ?: return false
        return classDescriptor == otherType.classDescriptor
    }

    override fun hashCode() = classDescriptor.hashCode()

    override fun toString() = "Class{$type}"
}

/*
 * Wraps a type projection as a captured type whose constructor defaults to a
 * CapturedTypeConstructor built from that same projection. Instances are never changed in place:
 * the nullability, attribute and refinement overrides build a new CapturedType that keeps the
 * projection and constructor and changes one property. The type has no arguments of its own, and
 * its member scope is an error scope.
 */
package app.types.captured

import kotlin.reflect.jvm.internal.impl.types.c1_2
import kotlin.reflect.jvm.internal.impl.types.checker.f
import kotlin.reflect.jvm.internal.impl.types.error.ErrorScopeKind
import kotlin.reflect.jvm.internal.impl.types.i2_2
import kotlin.reflect.jvm.internal.impl.types.q1_2
import kotlin.reflect.jvm.internal.impl.types.z1_2

import app.types.errors.DescriptorPredicates
import app.types.model.CapturedTypeMarker
import app.types.scopes.MemberScope

class CapturedType(
    val typeProjection: z1_2,
    val typeConstructor: CapturedConstructor = CapturedTypeConstructor(typeProjection),
    val markedNullable: Boolean = false,
    val attributes: q1_2 = q1_2.g.k(),
) : c1_2(), CapturedTypeMarker {

    override fun A0(): List<z1_2> = emptyList()

    override fun B0(): q1_2 = attributes

    override fun D0(): Boolean = markedNullable

    override fun H0(kotlinTypeRefiner: f): i2_2 = E0(kotlinTypeRefiner)

    override fun I0(newAttributes: q1_2): i2_2 = K0_2(newAttributes)

    override fun J0_2(nullable: Boolean): c1_2 = G0(nullable)

    override fun K0_2(newAttributes: q1_2): c1_2 = CapturedType(typeProjection, C0(), D0(), newAttributes)

    override fun C0(): CapturedConstructor = typeConstructor

    /**
     * Returns this when nullability is unchanged; for example, G0(true) on a non-nullable instance
     * returns a copy marked nullable.
     */
    override fun G0(newNullability: Boolean): CapturedType =
        if (newNullability == D0()) this else CapturedType(typeProjection, C0(), newNullability, B0())

    override fun E0(kotlinTypeRefiner: f): CapturedType =
        CapturedType(typeProjection.refine(kotlinTypeRefiner), C0(), D0(), B0())

    override fun n(): MemberScope = DescriptorPredicates.createErrorScope(
        ErrorScopeKind.CAPTURED_TYPE_SCOPE,
        true,
    )

    /**
     * Renders as Captured(projection), with a trailing ? when marked nullable.
     */
    override fun toString(): String = "Captured($typeProjection)" + if (D0()) "?" else ""
}

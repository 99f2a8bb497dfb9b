/*
 * Builds substitutions whose projections are captured against their type parameters and tests
 * whether a type's constructor is a CapturedConstructor. captureTypeArguments has two paths. For
 * an m0_2 it zips i() with j() and rebuilds the arrays eagerly. For any other substitution it
 * wraps the original so that each projection is captured lazily as it is looked up.
 * captureIfNeeded decides every projection.
 */
package app.types.captured

import kotlin.reflect.jvm.internal.impl.descriptors.g1_2
import kotlin.reflect.jvm.internal.impl.storage.LockBasedStorageManager
import kotlin.reflect.jvm.internal.impl.types.Variance
import kotlin.reflect.jvm.internal.impl.types.b2_2
import kotlin.reflect.jvm.internal.impl.types.c2_2
import kotlin.reflect.jvm.internal.impl.types.m0_2
import kotlin.reflect.jvm.internal.impl.types.r0_2
import kotlin.reflect.jvm.internal.impl.types.x0
import kotlin.reflect.jvm.internal.impl.types.z1_2
import kotlin.reflect.jvm.internal.impl.types.z_2

// Returns a substitution whose projections are captured against their type parameters.
fun c2_2.captureTypeArguments(approximate: Boolean = true): c2_2 {
    if (this is m0_2) {
        return m0_2(
            j(),
            i().zip(j())
                .map { (argument, parameter) -> captureIfNeeded(argument, parameter) }
                .toTypedArray(),
            approximate,
        )
    }

    return object : z_2(this) {
        override fun b(): Boolean = approximate

        /**
         * The parameter is taken from the key's constructor; if that is not a g1_2, the cast gives
         * null and the projection passes through unchanged.
         */
        override fun e(key: r0_2): z1_2? =
            super.e(key)?.let { captureIfNeeded(it, key.C0().s() as? g1_2) }
    }
}

fun r0_2.isCapturedType(): Boolean = C0() is CapturedConstructor

// Projections without a parameter or with invariant variance are returned unchanged.
private fun captureIfNeeded(projection: z1_2, parameter: g1_2?): z1_2 {
    if (parameter == null || projection.c() == Variance.INVARIANT) {
        return projection
    }

    // When the parameter's variance equals the projection's, the plain type is kept, deferred
    // through a ProjectionSupplier when a() holds.
    if (parameter.i() == projection.c()) {
        return b2_2(
            if (projection.a()) {
                x0(
                    LockBasedStorageManager.NO_LOCKS,
                    ProjectionSupplier(projection),
                )
            } else {
                projection.type
            },
        )
    }

    // A variance mismatch turns the projection into a CapturedType.
    return b2_2(approximateProjection(projection))
}

private fun projectedType(projection: z1_2): r0_2 = projection.type

fun approximateProjection(typeProjection: z1_2): r0_2 =
    CapturedType(typeProjection)

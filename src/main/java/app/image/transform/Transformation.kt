package app.image.transform

import android.graphics.Bitmap
import view.sizing.Size2

/**
 * Transformation applied to a [Bitmap]. Two transformations are equal when
 * their [cacheKey]s are equal.
 */
abstract class Transformation {
    /** Stable identity of this transformation; used by equals and hashCode. */
    abstract val cacheKey: String

    /**
     * Returns Any? rather than Bitmap, so callers must check the result type themselves.
     */
    abstract suspend fun transform(input: Bitmap, size: Size2): Any?

    override fun equals(other: Any?): Boolean = other is Transformation && cacheKey == other.cacheKey

    /**
     * Derived from cacheKey alone, matching equals, so same-key transformations collide in hash
     * sets and maps.
     */
    override fun hashCode(): Int = cacheKey.hashCode()

    override fun toString(): String = "Transformation(cacheKey=$cacheKey)"
}

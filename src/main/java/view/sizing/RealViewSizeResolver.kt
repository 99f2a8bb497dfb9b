package view.sizing

import android.view.View

/**
 * A [SizeResolver] backed by a [View].
 */
internal data class RealViewSizeResolver(
    override val view: View,
    private val subtractPadding: Boolean,
) : SizeResolver {

    /**
     * Returns the flag fixed at construction; a data class val cannot change afterwards.
     */
    override fun isSubtractingPadding() = subtractPadding
}

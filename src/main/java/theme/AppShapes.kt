/*
 * Corner shapes and width limits held as one object of shared instances; every alias property,
 * function, self-reference and typealias below returns or names those same values.
 */
package theme

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Corner shapes and the widest content widths. */
object AppShapes {
    val xs: Shape = RoundedCornerShape(4.dp)
    val small: Shape = RoundedCornerShape(8.dp)
    val medium: Shape = RoundedCornerShape(12.dp)
    val large: Shape = RoundedCornerShape(16.dp)
    /**
     * Percent corners make the radius half the shorter side, so a shape of any size renders as a
     * capsule.
     */
    val pill: Shape = RoundedCornerShape(percent = 50)
    val circle: Shape = CircleShape

    val tag = xs
    val chip = pill
    val tooltip = small
    val toastShape = medium
    val iconContainer = medium
    val optionShape = medium
    val cardShape = large
    val shape = small
    val badgeShape = pill

    /**
     * A function's name need not match the val of the same name: shape() gives medium (12 dp),
     * while the val shape is small (8 dp).
     */
    fun small(): Shape = small
    fun circle(): Shape = circle
    fun pill(): Shape = pill
    fun rounded(): Shape = medium
    fun card(): Shape = large
    fun cardShape(): Shape = large
    fun bar(): Shape = pill
    fun thumbShape(): Shape = circle
    fun shape(): Shape = medium
    fun corner2(): Shape = small
    /**
     * A border width in dp, not a Shape.
     */
    fun borderThick(): Dp = 1.5.dp

    /** Content is kept at most this wide on wide windows. */
    val maxContentWidth: Dp = 720.dp
    val maxMediaWidth: Dp = 560.dp

    /**
     * Both return the object itself, for callers that write AppShapes.Default.x or
     * AppShapes.shapes.x.
     */
    val Default: AppShapes get() = this
    val shapes: AppShapes get() = this
}

/** Other names the screens give the same shapes. */
typealias AppShapes2 = AppShapes
typealias ShapeTokens = AppShapes
typealias XfdmShapes = AppShapes
typealias CornerShapes = AppShapes
typealias MondrianTokens = AppShapes
typealias ClickableModifiers = AppShapes

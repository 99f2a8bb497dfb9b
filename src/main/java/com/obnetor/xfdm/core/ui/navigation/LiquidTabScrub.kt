package com.obnetor.xfdm.core.ui.navigation

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The motion of the tab lens.
 *
 *  - [offsetValue] glides towards wherever the finger is.
 *  - [pressedValue] eases between rest and pressed, so the lens inflates
 *    smoothly instead of snapping between two shapes.
 *  - [stretchValue] and [tiltValue] spring towards their pressed targets while
 *    held and back to 1f on release.
 *  - [offsetVelocity] reports how fast the lens is moving.
 *
 * @param maxOffset  how far the offset may travel
 * @param pressTarget  the stretch the lens settles to while held
 * @param pressTilt  the tilt the lens settles to while held
 */
public class LiquidTabScrub(
    private val scope: CoroutineScope,
    initialOffset: Float,
    private val maxOffset: Float,
    private val pressTarget: Float,
    private val pressTilt: Float,
) {
    /**
     * coerceIn throws if maxOffset is negative, so construction fails unless maxOffset is at least
     * 0f. The same applies to every later clamp.
     */
    private val offset = Animatable(initialOffset.coerceIn(0f, maxOffset))
    private val pressProgress = Animatable(0f)
    private val stretch = Animatable(1f)
    private val tilt = Animatable(1f)

    /** Where the lens sits, in pixels. It glides — it does not jump. */
    public val offsetValue: Float get() = offset.value

    /** How fast the lens is moving, in pixels per second, signed by direction. */
    public val offsetVelocity: Float get() = offset.velocity

    /** 0f at rest, 1f fully pressed. Already spring-eased. */
    public val pressedValue: Float get() = pressProgress.value

    /** The current stretch: 1f at rest, [pressTarget] while held. */
    public val stretchValue: Float get() = stretch.value

    /** The current tilt: 1f at rest, [pressTilt] while held. */
    public val tiltValue: Float get() = tilt.value

    /** Follow the finger. */
    public fun follow(target: Float) {
        // Each call starts a new animateTo. Animatable cancels the running one and carries on from
        // the current value and velocity, so fast finger moves stay smooth.
        val clamped = target.coerceIn(0f, maxOffset)
        scope.launch { offset.animateTo(clamped, followSpec) }
    }

    /** The finger went down: inflate, stretch and tilt. */
    public fun press() {
        // Separate child launches let the three run together. Each animateTo suspends until it
        // finishes, so in sequence they would play one after another.
        scope.launch {
            launch { pressProgress.animateTo(1f, pressSpec) }
            launch { stretch.animateTo(pressTarget, stretchSpec) }
            launch { tilt.animateTo(pressTilt, wobbleSpec) }
        }
    }

    /** The finger lifted: deflate and spring the shape back, all at once. */
    public fun release() {
        // Calling this mid-press cancels the press animations and reverses from wherever they had
        // reached.
        scope.launch {
            launch { pressProgress.animateTo(0f, pressSpec) }
            launch { stretch.animateTo(1f, restoreSpec) }
            launch { tilt.animateTo(1f, restoreSpec) }
        }
    }

    /** Jump the lens to a position without animating. */
    public fun snapTo(indexValue: Float) {
        // The snap also cancels any glide still running on offset.
        scope.launch { offset.snapTo(indexValue.coerceIn(0f, maxOffset)) }
    }

    /** Glide the lens to its resting position. */
    public fun settle(target: Float) {
        val clamped = target.coerceIn(0f, maxOffset)
        scope.launch { offset.animateTo(clamped, settleSpec) }
    }

    public companion object {
        // Critically damped, so the lens trails the finger without overshooting.
        private val followSpec = spring(
            dampingRatio = 1f,
            stiffness = 1000f,
            visibilityThreshold = 0.001f,
        )

        /**
         * Damping 1f, like followSpec, so the settle does not bounce.
         */
        private val settleSpec = spring(
            dampingRatio = 1f,
            stiffness = 1000f,
            visibilityThreshold = 0.001f,
        )
        private val pressSpec = spring(
            dampingRatio = 1f,
            stiffness = 1000f,
            visibilityThreshold = 0.001f,
        )

        // Clearly sprung — the lens should look like jelly.
        private val stretchSpec = spring(
            dampingRatio = 0.6f,
            stiffness = 250f,
            visibilityThreshold = 0.001f,
        )
        /**
         * Slightly more damped than stretchSpec (0.7f against 0.6f), so the tilt wobbles less.
         */
        private val wobbleSpec = spring(
            dampingRatio = 0.7f,
            stiffness = 250f,
            visibilityThreshold = 0.001f,
        )

        /**
         * Underdamped, so stretch and tilt swing past 1f briefly before resting.
         */
        private val restoreSpec = spring(
            dampingRatio = 0.7f,
            stiffness = 250f,
            visibilityThreshold = 0.001f,
        )
    }
}

/**
 * Remembers the lens motion for [tabCount] tabs. The scope lives as long as this call stays in
 * composition; the scrub is recreated when the scope, the last index or a scale changes, but not
 * when [initialPosition] does. Omitting both scales gives uniform scaling.
 */
@Composable
public fun rememberLiquidTabScrub(
    tabCount: Int,
    initialPosition: Float,
    scaleX: Float = 1.3928572f,
    scaleY: Float = 1.3928572f,
): LiquidTabScrub {
    val coroutineScope = rememberCoroutineScope()
    // Clamped so an empty tab list gives 0 rather than -1; five tabs give 4.
    val lastIndex = (tabCount - 1).coerceAtLeast(0).toFloat()
    return remember(coroutineScope, lastIndex, scaleX, scaleY) {
        LiquidTabScrub(coroutineScope, initialPosition, lastIndex, scaleX, scaleY)
    }
}

package theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing

/** Easing curves of the app's animations (their durations are 150, 220 and 350 ms at the call sites). */
object MotionTokens {
    /** Standard: most state changes. */
    val Standard: Easing = CubicBezierEasing(0.2f, 0f, 0f, 1f)
    /** Emphasized: entrances and attention-drawing changes. */
    val emphasized: Easing = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1f)
    /** Decelerate: elements entering the screen. */
    val decelerate: Easing = CubicBezierEasing(0f, 0f, 0f, 1f)
    /** Accelerate: elements leaving the screen. */
    val accelerate: Easing = CubicBezierEasing(0.3f, 0f, 1f, 1f)
    /** Overshoot: pops and springy thumbs. */
    val Spring: Easing = CubicBezierEasing(0.34f, 1.56f, 0.64f, 1f)

    val standardEasing = Standard
    val easing = Standard
    val Fade = Standard
    val Press = Standard
    val Mark = emphasized
    val emphasizedEasing = emphasized
    val popEasing = Spring
    val enter = decelerate
    val EnterEasing = decelerate
    val exit = accelerate
    val ExitEasing = accelerate
    val SoftExit = accelerate
    val ClickEaseOut = decelerate
    val predictiveEasing = decelerate
    val predictiveBackEasing = decelerate
    /** The same curve under the name [XfdmMotion] callers use. */
    @get:JvmName("getEasingCurve") val Easing: Easing = Standard

    fun standard(): Easing = Standard
    fun standardEasing(): Easing = Standard
    fun easing(): Easing = Standard
    fun defaultEasing(): Easing = Standard
    fun progressEasing(): Easing = Standard
    fun emphasizedEasing(): Easing = emphasized
    fun enterEasing(): Easing = decelerate
    fun exitEasing(): Easing = accelerate
    fun pressEasing(): Easing = decelerate
    fun scaleEasing(): Easing = Spring
}

/** Other names the screens give the same easing curves. */
typealias XfdmMotion = MotionTokens
typealias AppMotion = MotionTokens
typealias XfdmEasing = MotionTokens

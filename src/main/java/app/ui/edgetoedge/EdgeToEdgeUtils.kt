/*
 * Turns on edge-to-edge drawing for an activity: a transparent status bar and a scrimmed
 * navigation bar, styled light or dark by a caller flag rather than system night mode.
 */
package app.ui.edgetoedge

import android.content.res.Resources
import android.graphics.Color

import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge

/**
 * The light scrim is white at alpha 0xe6 (230 of 255, about 90% opaque); the dark scrim is
 * near-black at 0x80, about 50% opaque.
 */
val lightScrim = Color.argb(0xe6, 0xFF, 0xFF, 0xFF)
val darkScrim = Color.argb(0x80, 0x1b, 0x1b, 0x1b)

fun ComponentActivity.enableEdgeToEdge(isDarkTheme: Boolean) {
    val isDark = darkModeDetector(isDarkTheme)
    enableEdgeToEdge(
        statusBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT, isDark),
        navigationBarStyle = SystemBarStyle.auto(lightScrim, darkScrim, isDark)
    )
}

/**
 * Masks uiMode to its night bits first, so other mode bits do not affect the comparison.
 */
fun ComponentActivity.isSystemInDarkMode(): Boolean = resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK ==
    android.content.res.Configuration.UI_MODE_NIGHT_YES

// The detector ignores the resources' night-mode bits and follows the given flag.
fun darkModeDetector(isDarkTheme: Boolean): (Resources) -> Boolean {
    return { resolveDarkMode(isDarkTheme, it) }
}

fun resolveDarkMode(isDarkTheme: Boolean, resources: Resources): Boolean {
    return isDarkTheme
}

/*
 * A composition local whose default value, used when no value is provided, is HazeStyle.a.
 */
package dev.chrisbanes.haze

import androidx.compose.runtime.compositionLocalOf

val a = compositionLocalOf { HazeStyle.a }

/*
 * Wraps Compose's clickable so that repeated taps within an interval run onClick once, keeping one
 * Debouncer per composed modifier. Both overloads read SystemClock.elapsedRealtime; the
 * no-indication variant calls the indicated overload with a null indication.
 */
package com.obnetor.xfdm.core.ui.component

import android.os.SystemClock
import androidx.compose.foundation.Indication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed

fun Modifier.debouncedClickable(
    interactionSource: MutableInteractionSource,
    indication: Indication?,
    enabled: Boolean = true,
    intervalMillis: Long = 600L,
    onClick: () -> Unit,
): Modifier = composed {
    // remember keeps the same Debouncer across recompositions, so the last accepted tap time
    // survives; a new one would accept the next tap at once.
    val debouncer = remember { Debouncer(::elapsedMillisIndicated) }
    this.clickable(
        interactionSource = interactionSource,
        indication = indication,
        enabled = enabled,
    ) {
        // With 600 ms, taps at 0, 400 and 700 ms run onClick at 0 and 700, since 400 − 0 < 600.
        debouncer.runIfElapsed(intervalMillis, onClick)
    }
}

fun Modifier.debouncedClickable(
    enabled: Boolean = true,
    intervalMillis: Long = 600L,
    onClick: () -> Unit,
): Modifier = composed {
    val debouncer = remember { Debouncer(::elapsedMillis) }
    this.clickable(enabled = enabled) {
        debouncer.runIfElapsed(intervalMillis, onClick)
    }
}

/** Debounced click without a ripple or any other press indication. */
fun Modifier.debouncedClickableNoIndication(
    enabled: Boolean = true,
    debounceMillis: Long = 600L,
    onClick: () -> Unit,
): Modifier = composed {
    // The remembered interaction source stays the same instance across recompositions.
    debouncedClickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = null,
        enabled = enabled,
        intervalMillis = debounceMillis,
        onClick = onClick,
    )
}

/** The app's default clickable: debounced, with the theme's ripple. */
fun Modifier.xfdmClickable(enabled: Boolean = true, onClick: () -> Unit): Modifier =
    debouncedClickable(enabled = enabled, onClick = onClick)

/**
 * elapsedRealtime is monotonic, so changes to the wall clock do not shorten or stretch the
 * interval.
 */
private fun elapsedMillis(): Long = SystemClock.elapsedRealtime()

private fun elapsedMillisIndicated(): Long = SystemClock.elapsedRealtime()

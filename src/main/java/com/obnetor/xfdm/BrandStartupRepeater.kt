/*
 * Observes startup state while the activity is resumed, but only for the brand-startup
 * interruption.
 */
package com.obnetor.xfdm

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

internal suspend fun brandStartupRepeater(
    appInterruption: AppInterruption?,
    activity: MainActivity,
) {
    if (appInterruption == AppInterruption.BrandStartup) {
        // Suspends until the activity is destroyed and cancels the observation whenever the
        // activity leaves RESUMED.
        activity.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            observeStartupState(activity = activity)
        }
    }
}

/*
 * Sheet counterpart of the menu variant, a bound finishAndRemoveTask on the activity.
 */
package com.obnetor.xfdm

internal fun finishTaskFromSheet(activity: MainActivity) =
    activity::finishAndRemoveTask

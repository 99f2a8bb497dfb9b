/*
 * Gives a bound reference that closes the activity and removes its whole task.
 */
package com.obnetor.xfdm

internal fun finishTaskFromMenu(activity: MainActivity) =
    activity::finishAndRemoveTask

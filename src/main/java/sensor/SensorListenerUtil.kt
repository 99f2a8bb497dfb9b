/*
 * Unregisters a sensor listener and clears flags held in Ref.BooleanRef holders, so every caller
 * sharing those holders sees the change. stopListening simply delegates to stopListeningAndReset.
 */
package sensor

import android.hardware.SensorManager
import kotlin.jvm.internal.Ref

object SensorListenerUtil {

    fun stopListening(
        listening: Ref.BooleanRef,
        sensorManager: SensorManager,
        sensorListener: SensorListenerBase,
        keepScreenOn: Ref.BooleanRef,
    ) {
        stopListeningAndReset(
            listening = listening,
            sensorManager = sensorManager,
            sensorListener = sensorListener,
            keepScreenOn = keepScreenOn,
        )
    }

    fun stopListeningAndReset(
        listening: Ref.BooleanRef,
        sensorManager: SensorManager,
        sensorListener: SensorListenerBase,
        keepScreenOn: Ref.BooleanRef,
    ) {
        // Nothing happens unless listening is true, so repeated calls do nothing and keepScreenOn
        // is left unchanged when not listening.
        if (listening.element) {
            sensorManager.unregisterListener(sensorListener)
            listening.element = false
            keepScreenOn.element = false
        }
    }
}

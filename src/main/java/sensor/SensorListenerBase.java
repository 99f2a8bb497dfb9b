package sensor;

import android.hardware.SensorEventListener;

/**
 * Empty abstract base, so subclasses must supply both SensorEventListener callbacks.
 */
public abstract class SensorListenerBase implements SensorEventListener {
}

package playback

import android.util.Log

/** Switches for the player's verbose probe logs; on when the probe tag is loggable at debug level. */
object DebugFlags {
    fun isProbeLoggingEnabled(): Boolean = Log.isLoggable("XfdmDanmakuProbe", Log.DEBUG)
}

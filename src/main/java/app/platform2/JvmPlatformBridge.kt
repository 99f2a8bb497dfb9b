/*
 * Chooses, on each call, between a newer library call and a fallback, based on the Android SDK
 * level read once by reflection. Off Android the level is unknown and every check passes, so the
 * newer path runs. In each override, both branches return the same kind of result.
 */
package app.platform2

import app.platform.PlatformCompatBase
import app.random.DefaultRandom
import java.util.concurrent.ConcurrentMap
import kotlin.random.Random

internal open class JvmPlatformBridge : PlatformCompatBase() {
    override fun putIfAbsent(
        map: ConcurrentMap<Any?, Any?>,
        key: Any?,
        newValue: Any,
    ): Any? {
        // API 24 and later
        return if (isSdkAtLeast(24)) {
            map.computeIfAbsent(key) { newValue }
        } else {
            // putIfAbsent returns the prior value, or null if it inserted; falling back to
            // newValue means both branches return the value now in the map, e.g. an existing 5
            // stays 5.
            map.putIfAbsent(key, newValue) ?: newValue
        }
    }

    override fun defaultRandom(): Random {
        // API 34 and later
        return if (isSdkAtLeast(34)) {
            DefaultRandom()
        } else {
            super.defaultRandom()
        }
    }

    override fun getOrDefault(
        map: Map<Any?, Any?>,
        key: Any?,
        defaultValue: Any?,
    ): Any? {
        return if (isSdkAtLeast(24)) {
            map.getOrDefault(key, defaultValue)
        } else {
            // This keeps a stored null apart from a missing key: {k=null} gives null, while an
            // empty map gives defaultValue.
            map[key] ?: if (map.containsKey(key)) {
                null
            } else {
                defaultValue
            }
        }
    }

    override fun timeSource(): kotlin.time.c {
        // API 26 and later
        return if (isSdkAtLeast(26)) {
            MonotonicTimeSource()
        } else {
            SystemTimeSource()
        }
    }

    // An unknown SDK level (not running on Android) counts as new enough
    fun isSdkAtLeast(version: Int): Boolean {
        val sdkInt = AndroidSdkVersion.sdkInt
        // For example, a reported level of 26 passes a check for 24 but fails a check for 34.
        return sdkInt == null || sdkInt >= version
    }

    internal class MonotonicTimeSource : kotlin.time.c

    internal class SystemTimeSource : kotlin.time.c

    // Reads android.os.Build.VERSION.SDK_INT reflectively; null when unavailable
    object AndroidSdkVersion {
        @JvmField
        val sdkInt: Int? = try {
            // SDK_INT is static, hence get(null); a non-Int or non-positive result also leaves
            // sdkInt null.
            Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int
        } catch (e: Throwable) {
            null
        }?.takeIf { it > 0 }
    }
}

/*
 * Lets cache writes through only while both flags are true. The janitor sets writesEnabled, and
 * available is set separately.
 */
package com.obnetor.xfdm.core.media.cache

import java.util.concurrent.atomic.AtomicBoolean

class MediaCacheWriteGate(writesEnabled: Boolean = true) {
    private val writesEnabled = AtomicBoolean(writesEnabled)
    private val available = AtomicBoolean(true)

    fun isOpen(): Boolean =
        writesEnabled.get() && available.get()

    fun setWritesEnabled(enabled: Boolean) {
        writesEnabled.set(enabled)
    }

    fun setAvailable(value: Boolean) {
        available.set(value)
    }
}

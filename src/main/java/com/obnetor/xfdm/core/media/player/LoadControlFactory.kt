/*
 * Builds Media3 allocators and load controls whose byte budget follows device memory. Both
 * load-control builders take an allocator such as the one from createAllocator, plus a memory
 * figure in megabytes. The standard builder keeps at most 30 s buffered and the high-memory
 * builder up to 120 s.
 */
package com.obnetor.xfdm.core.media.player

import androidx.media3.common.C
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.upstream.DefaultAllocator

object LoadControlFactory {

    fun createAllocator(): DefaultAllocator {
        return DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE)
    }

    fun createLoadControl(memoryMb: Int, allocator: DefaultAllocator): DefaultLoadControl {
        return DefaultLoadControl.Builder()
            .setAllocator(allocator)
            .setBufferDurationsMs(30_000, 30_000, 1_000, 2_000)
            .setTargetBufferBytes(capBufferBytes(memoryMb))
            .build()
    }

    /**
     * Because bufferBytesFor never returns less than 24 MiB, this minimum always yields exactly 24
     * MiB.
     */
    internal fun capBufferBytes(memoryMb: Int): Int =
        minOf(DEFAULT_TARGET_BUFFER_BYTES, bufferBytesFor(memoryMb))

    fun createHighMemoryLoadControl(memoryMb: Int, allocator: DefaultAllocator): DefaultLoadControl {
        return DefaultLoadControl.Builder()
            .setAllocator(allocator)
            .setBufferDurationsMs(120_000, 120_000, 1_000, 4_000)
            .setTargetBufferBytes(bufferBytesFor(memoryMb))
            .build()
    }

    internal fun bufferBytesFor(memoryMb: Int): Int {
        // Zero or negative memory falls back to the 72 MiB upper bound.
        if (memoryMb <= 0) return DEFAULT_TARGET_BUFFER_BYTES * 3
        // Long arithmetic avoids Int overflow. For example, 256 MB gives 44,739,242 bytes, while
        // 512 MB gives 89,478,485, which is clamped to 75,497,472.
        val totalBytes = memoryMb.toLong() * 1024 * 1024
        val oneSixth = totalBytes / 6
        return oneSixth.coerceIn(
            DEFAULT_TARGET_BUFFER_BYTES.toLong(),
            (DEFAULT_TARGET_BUFFER_BYTES * 3).toLong()
        ).toInt()
    }

    // 24 MiB
    private const val DEFAULT_TARGET_BUFFER_BYTES = 25_165_824
}

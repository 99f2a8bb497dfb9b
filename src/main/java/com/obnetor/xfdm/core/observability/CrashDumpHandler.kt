package com.obnetor.xfdm.core.observability

import java.io.File

/**
 * Uncaught-exception handler installed by [OomHeapDumpCoordinator]: when the crash comes from an
 * OutOfMemoryError and the storage budget allows, the heap is written to [hprofFile] for analysis
 * at the next start; the crash then goes on to the handler that was installed before.
 */
internal class CrashDumpHandler(
    private val previousHandler: Thread.UncaughtExceptionHandler?,
    private val hprofFile: File,
    private val hasMemoryBudget: () -> Boolean,
    private val dumpHprof: (File) -> Unit,
) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            if (hasOutOfMemory(throwable) && hasMemoryBudget()) dumpHprof(hprofFile)
        } catch (_: Throwable) {
            // A failed dump must not hide the crash itself.
        } finally {
            previousHandler?.uncaughtException(thread, throwable)
        }
    }
}

/** Whether a heap dump may be written: no older dump is waiting, and the storage holds the budget. */
internal object OutOfMemoryPolicy {
    fun hasEnoughStorage(availableHprofBytes: Long, maxMemoryBytes: Long, oldDumpExists: Boolean): Boolean =
        !oldDumpExists && exceedsHeapBudget(availableHprofBytes, maxMemoryBytes, forceCapture = false)
}

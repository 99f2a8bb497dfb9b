/*
 * Installs a process-wide uncaught-exception handler that may write a heap dump to a fixed file.
 * On a later run, analyzeLastDump summarizes that file, reports the findings and deletes it.
 * install wraps whatever handler is already set, and a handler set afterwards replaces this one. A
 * marker file beside the dump means a retainer pass that killed the process is skipped on the next
 * attempt, while the heap summary still runs.
 */
package com.obnetor.xfdm.core.observability

import android.content.Context
import android.os.Debug
import android.os.StatFs
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class OomHeapDumpCoordinator @Inject constructor(
    @param:ApplicationContext private val context: Context,
    private val crashReporter: Observer
) {
    private val started = AtomicBoolean(false)

    fun install() {
        // Only the first call installs; later calls return at once, so the previous handler is
        // never wrapped twice.
        if (!started.compareAndSet(false, true)) return
        val oomDir = oomDir()
        val hprofFile = lastHprofFile()
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Built once here and null if the constructor throws, in which case the budget check sees
        // zero free bytes.
        val statFs = runCatching { StatFs(context.noBackupFilesDir.absolutePath) }.getOrNull()

        Thread.setDefaultUncaughtExceptionHandler(
            CrashDumpHandler(
                previousHandler = previousHandler,
                hprofFile = hprofFile,
                hasMemoryBudget = { hasEnoughMemory(statFs, hprofFile, oomDir) },
                dumpHprof = ::dumpHprof,
            ),
        )
    }

    fun analyzeLastDump(
        analyzer: HeapDumpSummarizer = HeapDumpSummarizer(),
        retainerFinder: HeapLeakAnalyzer = HeapLeakAnalyzer(),
        retainerTimeoutMillis: Long = 240_000L
    ): Boolean {
        val hprofFile = lastHprofFile()
        // Without a dump, this returns false without touching the marker.
        if (!hprofFile.isFile) return false
        val analyzingMarker = File(oomDir(), "last_oom.analyzing")
        // An existing marker means an earlier retainer pass never reached the finally block below.
        val analyzeRetainers = !analyzingMarker.exists()
        val succeeded = try {
            val summary = analyzer.summarize(hprofFile)
            if (summary.byteArrayLengths.isNotEmpty()) {
                crashReporter.logEvent(
                    "oom_lengths",
                    summary.byteArrayLengths.joinToString(" ") { "${it.length}x${it.count}" }
                )
            }
            summary.byteArraySamples.firstOrNull()?.let { sample ->
                crashReporter.logEvent("oom_sample", sample.describe())
            }
            reportField("heap_summary", summary.format())
            val retainers = if (analyzeRetainers) {
                // The marker stays behind if the process dies during retainer analysis,
                // so the next run skips that step.
                runCatching { analyzingMarker.createNewFile() }
                // Waits at most retainerTimeoutMillis; the default 240_000 appears in the report
                // as timeout after 240s.
                runWithTimeout(retainerTimeoutMillis) {
                    retainerFinder.analyzeSafely(hprofFile, summary)
                }
            } else {
                emptyList()
            }
            retainers?.firstOrNull()?.let { retainer ->
                crashReporter.logEvent("oom_retainer", retainer)
            }
            reportField(
                key = "heap_retainers",
                value = when {
                    !analyzeRetainers -> {
                        "retainers: skipped, previous attempt did not finish"
                    }
                    retainers == null -> {
                        "retainers: timeout after ${retainerTimeoutMillis / 1000}s"
                    }
                    retainers.isEmpty() -> {
                        "retainers: none"
                    }
                    else -> {
                        retainers.mapIndexed { index, retainer ->
                            "retainer ${index + 1}: $retainer"
                        }.joinToString("\n")
                    }
                }
            )
            true
        } catch (throwable: Throwable) {
            Log.w(TAG, "heap dump analysis failed: ${throwable.javaClass.simpleName}")
            false
        } finally {
            // Both files are removed even when analysis throws, so a given dump is analyzed at
            // most once; the marker outlives this method only if the process dies first.
            runCatching { hprofFile.delete() }
            runCatching { analyzingMarker.delete() }
        }
        return succeeded
    }

    private fun hasEnoughMemory(statFs: StatFs?, hprofFile: File, oomDir: File): Boolean {
        val availableHprofBytes = runCatching {
            statFs?.let {
                // restat refreshes the figures for noBackupFilesDir, the parent of the oom
                // directory; any failure, including a null StatFs, counts as 0 available bytes.
                it.restat(oomDir.parentFile!!.absolutePath)
                statFs.availableBytes
            } ?: 0L
        }.getOrDefault(0L)
        return OutOfMemoryPolicy.hasEnoughStorage(
            availableHprofBytes = availableHprofBytes,
            maxMemoryBytes = Runtime.getRuntime().maxMemory(),
            oldDumpExists = hprofFile.exists()
        )
    }

    private fun dumpHprof(file: File) {
        // The oom directory may not exist yet when the first dump is written.
        file.parentFile?.mkdirs()
        Debug.dumpHprofData(file.absolutePath)
    }

    private fun reportField(key: String, value: String) {
        // Each field is sent through recordError as an exception built by
        // HeapDumpSupport.toOomException, not as a log event.
        crashReporter.recordError(HeapDumpSupport.toOomException(key, value))
    }

    /**
     * Runs [block] on a low-priority daemon thread and returns its result,
     * or null if it has not finished within [timeoutMillis] or failed.
     */
    private fun <T> runWithTimeout(timeoutMillis: Long, block: () -> T): T? {
        var result: T? = null
        val worker = Thread({ result = runCatching { block() }.getOrNull() }, "xfdm-heap-retainers")
        // As a daemon, a worker still running after the timeout does not keep the process alive;
        // it keeps running and its result is dropped.
        worker.isDaemon = true
        worker.priority = Thread.MIN_PRIORITY
        worker.start()
        worker.join(timeoutMillis)
        if (worker.isAlive) return null
        // Read only after join returned with the thread finished, so the worker's write is visible
        // here.
        return result
    }

    private fun oomDir(): File = File(context.noBackupFilesDir, "oom")

    private fun lastHprofFile(): File = File(oomDir(), "last_oom.hprof")

    private companion object {
        const val TAG = "XfdmOomHeapDump"
    }
}

// Stand-in for sisong's HDiffPatch JNI binding (com.github.sisong.HPatch), which no registry here serves:
// the hpatchz decoder (its patch formats and their compressors) would outgrow its one caller, so this
// stand-in applies no patch. It checks its files like hpatchz and then answers "patch format not supported",
// which the app's delta updater (core/update/DeltaUpdateDownloader) treats like any failed patch: it falls
// back to downloading the full APK, whose size and SHA-256 it verifies as before.
package com.github.sisong

import java.io.File

object HPatch {
    const val OK = 0
    const val OPEN_READ_ERROR = 2
    const val OPEN_WRITE_ERROR = 3
    const val FORMAT_NOT_SUPPORTED = 10

    /** Applies the patch at [patchPath] to [oldPath], writing [outPath]; 0 on success, else an error code. */
    @JvmStatic
    fun patch(oldPath: String, patchPath: String, outPath: String, bufferSize: Long): Int {
        if (!File(oldPath).canRead() || !File(patchPath).canRead()) return OPEN_READ_ERROR
        val outDir = File(outPath).absoluteFile.parentFile
        if (outDir == null || !outDir.isDirectory || !outDir.canWrite()) return OPEN_WRITE_ERROR
        return FORMAT_NOT_SUPPORTED
    }
}

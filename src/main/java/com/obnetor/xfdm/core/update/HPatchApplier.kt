/*
 * Applies a delta patch to a base APK through the HPatch library, writing the result to outputFile
 * and reporting an InstallResult. Both inputs must already be files; a nonzero exit code turns
 * into a Failure that carries that code.
 */
package com.obnetor.xfdm.core.update

import com.github.sisong.HPatch
import java.io.File

class HPatchApplier : PatchGenerator {
    override fun generatePatch(
        baseApk: File,
        patchFile: File,
        outputFile: File,
    ): InstallResult {
        require(baseApk.isFile) { "Base APK does not exist: ${baseApk.absolutePath}" }
        require(patchFile.isFile) { "Patch file does not exist: ${patchFile.absolutePath}" }

        outputFile.parentFile?.mkdirs()

        val exitCode =
            HPatch.patch(
                baseApk.absolutePath,
                patchFile.absolutePath,
                outputFile.absolutePath,
                BUFFER_SIZE,
            )

        return if (exitCode == 0) {
            InstallResult.Success
        } else {
            // Removes any partly written output so a failed run does not leave a file behind.
            outputFile.delete()
            InstallResult.Failure(exitCode, "hpatchz returned error code $exitCode")
        }
    }

    private companion object {
        /**
         * 0x400000 is 4,194,304 bytes, which is 4 MiB.
         */
        const val BUFFER_SIZE = 0x400000L
    }
}

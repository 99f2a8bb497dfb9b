/*
 * Keeps one UUID string in a file under the app's no-backup directory and does all file work on
 * the IO dispatcher. Reads return null for a missing file or bad content, and writes go through a
 * temp file that is renamed over the target.
 */
package com.obnetor.xfdm.core.datastore.clienttrust

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class NoBackupInstallationIdFileStore(
    private val file: File,
) {
    @Inject
    constructor(@ApplicationContext context: Context) : this(
        File(
            context.noBackupFilesDir,
            "xfdm_client_installation_id",
        ),
    )

    suspend fun readInstallationId(): String? = withContext(Dispatchers.IO) {
        if (!file.isFile) {
            null
        } else {
            // The text is trimmed and lowercased before matching, so padded or uppercase stored
            // text still reads back in normalized form, and anything else yields null.
            file.readText().trim().lowercase(Locale.US).takeIf(UUID_REGEX::matches)
        }
    }

    suspend fun writeInstallationId(value: String) = withContext(Dispatchers.IO) {
        // Writes do no normalizing, so uppercase or padded input throws IllegalArgumentException.
        require(UUID_REGEX.matches(value))
        file.parentFile?.mkdirs()
        val tempFile = File(file.parentFile, "xfdm_client_installation_id.tmp")
        tempFile.writeText(value)
        // Fall back to a direct write when the rename cannot replace the target.
        if (!tempFile.renameTo(file)) {
            file.writeText(value)
            tempFile.delete()
        }
    }

    private companion object {
        val UUID_REGEX =
            Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")
    }
}

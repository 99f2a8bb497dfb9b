/*
 * Reports two storage sizes in bytes, the image loader's disk cache and the app's data directory.
 * Each is measured on the IO dispatcher and falls back to 0 when measuring throws.
 */
package com.obnetor.xfdm.feature.download

import android.content.Context
import coil3.SingletonImageLoader
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class AndroidMediaStorageFootprint @Inject constructor(
    @ApplicationContext private val appContext: Context,
) : DownloadSuspendActions {
    override suspend fun imageCacheBytes(): Long = withContext(Dispatchers.IO) {
        runCatching { SingletonImageLoader.get(appContext).diskCache?.size ?: 0L }
            .getOrDefault(0L)
    }

    override suspend fun appDataBytes(): Long = withContext(Dispatchers.IO) {
        runCatching {
            calculateSize(appContext.dataDir)
        }.getOrDefault(0L)
    }

    /**
     * Walks the tree recursively: a missing path counts 0, a plain file counts its length, and a
     * directory counts the sum of its children. A directory that cannot be listed counts 0.
     */
    private fun calculateSize(file: File): Long {
        if (!file.exists()) {
            return 0L
        }
        if (!file.isDirectory) {
            return file.length()
        }
        return file.listFiles()?.sumOf(::calculateSize) ?: 0L
    }
}

package com.obnetor.appupdate

import android.content.Context
import coil3.ComponentRegistry
import coil3.ImageLoader
import coil3.Uri
import coil3.network.okhttp.c
import com.obnetor.xfdm.core.ui.component.Asset
import java.io.File
import kotlinx.coroutines.flow.e
import okhttp3.OkHttpClient
import y.d

/**
 * Every loader it builds routes requests through NetworkRetryImageInterceptor, which is given the
 * shared networkRecoveries.
 */
class CoilImageLoaderFactory(
    private val networkRecoveries: e<*>,
) : ImageLoaderFactory {
    /**
     * okHttpClient is registered only for Uri data; offline assets are mapped to local files
     * instead.
     */
    override fun newImageLoader(context: Context, okHttpClient: OkHttpClient): ImageLoader =
        coil3.s.b(
            ImageLoader.Builder(context)
                .h { createDiskCache(context) },
            false,
        )
            .f(
                ComponentRegistry.Builder()
                    .h(NetworkRetryImageInterceptor(networkRecoveries))
                    .i(c.g(okHttpClient), Uri::class)
                    .g(SystemFileDecoderFactory())
                    // Offline assets are resolved to their file under the app's files directory.
                    .k({ asset, _ -> cacheFile(context, asset as Asset.OfflineAsset) }, Asset.OfflineAsset::class)
                    .p(),
            )
            .c()

    companion object {
        private fun createDiskCache(context: Context): d =
            d.a()
                .c(context, 0.1)
                .b()

        // The path depends only on filesDir and assetHash, so assets with equal hashes share one
        // file.
        private fun cacheFile(context: Context, asset: Asset.OfflineAsset): File = offlineArtworkFile(context.filesDir, asset.assetHash)
    }
}

/*
 * Builds a Coil image loader with a disk cache under the app cache directory and crossfade turned
 * off. Its component registry adds NetworkRetryImageInterceptor, which receives the
 * networkRecoveries flow. Coil Uri data is fetched through the supplied OkHttp client. Decoding
 * goes through SystemFileDecoderFactory, and offline assets are mapped to local files. Each call
 * creates a new loader.
 */
package com.obnetor.appupdate

import android.content.Context
import coil3.ComponentRegistry
import coil3.ImageLoader
import coil3.Uri
import coil3.disk.DiskCache
import coil3.map.Mapper
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import coil3.request.crossfade
import com.obnetor.xfdm.core.ui.component.Asset
import java.io.File
import kotlinx.coroutines.flow.Flow
import okio.Path.Companion.toOkioPath
import okhttp3.OkHttpClient

class CoilImageLoaderFactory(
    private val networkRecoveries: Flow<Unit>,
) : ImageLoaderFactory {
    override fun newImageLoader(context: Context, okHttpClient: OkHttpClient): ImageLoader =
        ImageLoader.Builder(context)
            .diskCache { createDiskCache(context) }
            .crossfade(false)
            .components(
                ComponentRegistry.Builder()
                    .add(NetworkRetryImageInterceptor(networkRecoveries))
                    .add(OkHttpNetworkFetcherFactory(okHttpClient), Uri::class)
                    .add(SystemFileDecoderFactory())
                    // Offline assets are resolved to their file under the app's files directory.
                    .add(Mapper<Asset.OfflineAsset, File> { asset, _ -> cacheFile(context, asset) }, Asset.OfflineAsset::class)
                    .build(),
            )
            .build()

    companion object {
        // The cache directory is image_cache inside cacheDir. Its size is capped at 10 percent of
        // the disk space Coil measures for that directory.
        private fun createDiskCache(context: Context): DiskCache =
            DiskCache.Builder()
                .directory(context.cacheDir.resolve("image_cache").toOkioPath())
                .maxSizePercent(0.1)
                .build()

        // The result can be null, and a null mapper result leaves the asset unmapped.
        private fun cacheFile(context: Context, asset: Asset.OfflineAsset): File? = offlineArtworkFile(context.filesDir, asset.assetHash)
    }
}

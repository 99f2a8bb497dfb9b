/*
 * Application-wide singleton that empties the memory and disk caches of the app's Coil image
 * loader when clearCache is called.
 */
package com.obnetor.xfdm.feature.download

import android.content.Context
import coil3.imageLoader
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class XfdmImageCacheCleaner @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    fun clearCache() {
        val imageLoader = context.imageLoader
        // The ?. calls skip any cache the loader was built without.
        imageLoader.memoryCache?.clear()
        imageLoader.diskCache?.clear()
    }
}

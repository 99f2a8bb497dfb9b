package com.obnetor.xfdm.data.status

import android.content.Context
import java.io.File
import okhttp3.Cache
import okhttp3.OkHttpClient

/**
 * status host 常量和缓存配置。
 */
abstract class StatusClientConfig {
    companion object {
        fun baseUrl(): String = "https://status.example"

        /**
         * The derived client shares sharedClient's connection pool; only it caches, up to 5 MiB.
         */
        fun createCachedClient(context: Context, sharedClient: OkHttpClient): OkHttpClient {
            return sharedClient.newBuilder()
                .cache(Cache(File(context.cacheDir, "xf_status_http_cache"), 5L * 1024 * 1024))
                .build()
        }
    }
}

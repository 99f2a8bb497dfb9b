/*
 * Hilt module in the singleton component that binds ServiceStatusRepository to
 * LookglassStatusRemoteDataSource and supplies the named base URL and the named HTTP client used
 * for status requests. The client is built from the app-wide OkHttpClient through newBuilder, so
 * it shares that client's settings and interceptors but adds its own disk cache.
 */
package com.obnetor.xfdm.data.status

import android.content.Context
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import java.io.File
import javax.inject.Named
import javax.inject.Singleton
import okhttp3.Cache
import okhttp3.OkHttpClient

/**
 * status host 常量和缓存配置。
 */
@Module
@InstallIn(SingletonComponent::class)
abstract class StatusClientConfig {
    @Binds
    abstract fun bindServiceStatusRepository(impl: LookglassStatusRemoteDataSource): ServiceStatusRepository

    companion object {
        /** The status host; the xfdm.supabase.url setting points it at the replacement server, which answers v1/services too. */
        @Provides
        @Named("xf_status_base_url")
        fun provideStatusKey(): String = (System.getProperty("xfdm.supabase.url") ?: "https://status.example").trim()

        @Provides
        @Singleton
        @Named("xf_status_http_client")
        fun provideStatusClient(@ApplicationContext context: Context, sharedClient: OkHttpClient): OkHttpClient {
            // The cache lives in the app cache directory with a 5 MiB cap (5 × 1024 × 1024 =
            // 5,242,880 bytes), and @Singleton keeps a single Cache over that directory.
            return sharedClient.newBuilder()
                .cache(Cache(File(context.cacheDir, "xf_status_http_cache"), 5L * 1024 * 1024))
                .build()
        }
    }
}

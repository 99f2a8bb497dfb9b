/*
 * Supplies offline-download data by passing detail and danmaku lookups to the injected entity
 * repository and comment remote source, and fetches artwork itself with OkHttp. An artwork
 * download runs on the IO dispatcher. It checks the URL first, then streams the response body into
 * the destination file under a 20 MiB cap. Each failure it raises is an IOException carrying a
 * short code.
 */
package com.obnetor.xfdm.data.repository.download

import anime.detail.AnimeDetailPayload
import app.brasanex.DanmakuRow
import com.obnetor.xfdm.data.supabase.play.CommentRemoteSource
import com.obnetor.xfdm.domain.repository.AnimeAccess
import com.obnetor.xfdm.domain.repository.EntityRepository
import java.io.File
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

@Singleton
class DefaultOfflineAttachmentSource @Inject constructor(
    private val details: EntityRepository,
    private val playback: CommentRemoteSource,
    private val okHttpClient: OkHttpClient,
) : DownloadStore {

    /**
     * Any access state other than Content yields null.
     */
    override suspend fun loadDetail(cloudId: Long): AnimeDetailPayload? =
        (details.refreshEntity(cloudId) as? AnimeAccess.Content)?.payload

    override suspend fun loadExternalDanmaku(dandanEpisodeId: Long, cloudEpisodeId: Long): MappingResult {
        // A non-positive episode id never reaches the remote mapping call.
        if (dandanEpisodeId <= 0L) return MappingResult.MappingUnavailable
        // A null mapping also yields MappingUnavailable. Otherwise the mapped id is used to fetch
        // the comments and is returned alongside them in Loaded.
        val externalId = playback.syncDandanMapping(dandanEpisodeId, cloudEpisodeId)
            ?: return MappingResult.MappingUnavailable
        val comments = playback.getExternalDanmaku(externalId)
        return MappingResult.Loaded(comments, externalId)
    }

    override suspend fun removeLike(dandanEpisodeId: Long): List<DanmakuRow> =
        playback.getOwnDanmaku(dandanEpisodeId)

    /**
     * Returns the number of bytes written to destination, which is always at least 1.
     */
    override suspend fun downloadArtwork(url: String, destination: File): Long = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(validateArtworkUrl(url)).get().build()
        okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("offline_artwork_http_${response.code}")
            val body = response.body ?: throw IOException("offline_artwork_body_missing")
            // A declared length over the cap is rejected before the file is opened. An unknown
            // length (-1) passes here, and the running count below enforces the cap instead.
            if (body.contentLength() > MaxArtworkBytes) throw IOException("offline_artwork_too_large")
            var total = 0L
            destination.outputStream().buffered().use { output ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // The cap is checked before writing, so the chunk that crosses 20,971,520
                        // bytes is never written.
                        if (total > MaxArtworkBytes) throw IOException("offline_artwork_too_large")
                        output.write(buffer, 0, read)
                    }
                }
            }
            // A successful response with an empty body is treated as a failure.
            if (total == 0L) throw IOException("offline_artwork_empty")
            total
        }
    }

    // Only plain HTTPS URLs without embedded credentials are accepted.
    private fun validateArtworkUrl(value: String): String {
        val url = value.toHttpUrlOrNull() ?: throw IOException("offline_artwork_url_invalid")
        // Plain HTTP URLs and URLs carrying a username or password are rejected with the same code
        // as unparseable input.
        if (!url.isHttps || url.username.isNotEmpty() || url.password.isNotEmpty()) {
            throw IOException("offline_artwork_url_invalid")
        }
        return url.toString()
    }

    companion object {
        private const val MaxArtworkBytes: Long = 20L * 1024L * 1024L
    }
}

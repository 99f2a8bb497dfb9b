/*
 * Keeps download attachments in step with the offline DAO and the attachment file store. syncAll
 * reruns sync for each download not yet complete. sync fetches artwork into temp files, records it
 * through the DAO and deletes any files the DAO reports as replaced. It then stores danmaku and
 * writes the resulting state back as a lowercase name. delete releases rows through the DAO first
 * and removes only the files it hands back, while loadDanmakuSnapshot reads the stored danmaku
 * files back.
 */
package com.obnetor.xfdm.data.repository.download

import app.brasanex.DanmakuRow
import com.obnetor.xfdm.data.local.download.OfflineArtworkEntity
import com.obnetor.xfdm.data.local.download.OfflineDownloadDao
import com.obnetor.xfdm.domain.model.download.MediaDownloadAttachmentState
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps each download's offline attachments, its artwork and danmaku snapshot, in the offline
 * database and under filesDir.
 */
@Singleton
class RoomOfflineAttachmentCoordinator @Inject constructor(
    private val dao: OfflineDownloadDao,
    internal val downloadStore: DownloadStore,
    internal val attachmentStore: OfflineAttachmentFileStore,
) : DownloadSyncRepository {
    /**
     * Supplies the epoch milliseconds written into each artwork row when it is attached.
     */
    internal val clock: () -> Long = System::currentTimeMillis

    /**
     * The strings compared here are the lowercased state names that sync writes, so "complete"
     * matches Complete.
     */
    override suspend fun syncAll() {
        dao.loadAllDownloads()
            .filter { it.download.attachmentState != "complete" }
            .forEach { sync(it.download.downloadId, false) }
    }

    /**
     * Fetches the anime's artwork and the episode's danmaku; each part that fails is left out and
     * the state says which parts are stored.
     */
    override suspend fun sync(id: String, force: Boolean): MediaDownloadAttachmentState {
        // A download with no row yields None, and the stored state is left untouched.
        val row = dao.findDownload(id) ?: return MediaDownloadAttachmentState.None
        // Unless forced, a download already marked complete is returned at once without
        // refetching.
        if (!force && row.download.attachmentState == "complete") return MediaDownloadAttachmentState.Complete
        val artworkStored = attempt {
            // A null from cancelDownloadTask counts as artwork not stored, without raising an
            // exception.
            val detail = cancelDownloadTask(row) ?: return@attempt false
            // Every candidate must succeed: the first one that throws turns the artwork part to
            // false. Candidates already attached before it are not undone here.
            artworkCandidates(detail).forEach { candidate ->
                val temporary = attachmentStore.newArtworkTempFile()
                try {
                    fetchArtworkFile(candidate, temporary)
                    // The stored asset must carry a hash; a null hash throws, which fails the
                    // artwork part.
                    val stored = storeArtworkFile(candidate, temporary)
                    val replaced = dao.attachArtwork(
                        id,
                        OfflineArtworkEntity(
                            requireNotNull(stored.assetHash),
                            candidate.url,
                            candidate.kind,
                            stored.relativePath,
                            stored.byteSize,
                            1,
                            clock(),
                        ),
                    )
                    // The files of artwork rows that the DAO replaced are deleted only after the
                    // new row is attached.
                    replaced.forEach { attachmentStore.delete(it.relativePath) }
                } finally {
                    // The temp file is removed whether the fetch, store and attach succeeded or
                    // not.
                    temporary.delete()
                }
            }
            true
        }
        val danmakuStored = attempt {
            // The snapshot row is inserted only after both own and external danmaku are stored, so
            // a failure in either leaves no new row.
            val own = storeDanmakuSnapshot(row, id)
            syncExternalDanmaku(row, own)
            dao.insertDanmakuSnapshot(own)
            true
        }
        // For example, artwork stored with danmaku failed gives Partial. Both failed gives None,
        // which is still written back, so syncAll will pick this download up again.
        val state = when {
            artworkStored && danmakuStored -> MediaDownloadAttachmentState.Complete
            artworkStored || danmakuStored -> MediaDownloadAttachmentState.Partial
            else -> MediaDownloadAttachmentState.None
        }
        dao.updateAttachmentState(id, state.name.lowercase())
        return state
    }

    /**
     * The danmaku stored with the episode's download: its own rows, then the external copy beside
     * them; null when the episode has no download or no snapshot.
     */
    suspend fun loadDanmakuSnapshot(episodeId: Long): List<DanmakuRow>? = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher. The episode's group leads to the download id, which keys the
        // snapshot row.
        val downloadId = dao.getGroupById(episodeId)?.download?.downloadId ?: return@withContext null
        val snapshot = dao.findDanmakuSnapshot(downloadId) ?: return@withContext null
        // A missing file for either part counts as empty, so a missing own file still lets the
        // external rows through.
        val own = attachmentStore.loadBytes(snapshot.relativePath)?.let(::decodeOwnDanmaku).orEmpty()
        val external = attachmentStore.loadBytes(attachmentStore.externalJsonName(snapshot.relativePath))
            ?.let(::decodeExternalDanmaku).orEmpty()
        own + external
    }

    /**
     * Drops the download's attachment rows and the files no other download still uses.
     */
    override suspend fun delete(id: String) {
        // Rows are released before any file is removed, and only the paths the DAO returns are
        // deleted.
        val released = dao.releaseAttachments(id)
        released.artwork.forEach { attachmentStore.delete(it.relativePath) }
        released.danmaku?.let { snapshot ->
            attachmentStore.delete(snapshot.relativePath)
            // The external JSON sits beside the own snapshot under a name derived from its path,
            // so both are removed together.
            attachmentStore.delete(attachmentStore.externalJsonName(snapshot.relativePath))
        }
    }

    /**
     * Turns any exception into false so one part's failure does not stop the other part.
     * Cancellation is rethrown so a cancelled sync stops at once.
     */
    private suspend fun attempt(block: suspend () -> Boolean): Boolean =
        try {
            block()
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            false
        }
}

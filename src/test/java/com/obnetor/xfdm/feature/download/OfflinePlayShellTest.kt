/*
 * Drives the whole app under Robolectric to show that a download planted straight into local
 * storage still plays once the server is cut off. Before any tap, putFinishedDownload fills four
 * stores: the clip's bytes in the player's media cache, a completed entry in the Media3 download
 * index, the offline database rows, and a stored danmaku snapshot. The test then walks the
 * consent, 我的 and 下载管理 screens and closes the companion's forwarder so the server cannot be
 * reached. Only then does it tap 播放. Success is read from three places: the player's position, the
 * PlayViewModel's offline plan cache key, and the texts held inside the danmaku engine.
 */
package com.obnetor.xfdm.feature.download

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.exoplayer.offline.DefaultDownloadIndex
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.ui.PlayerView
import android.net.Uri
import app.brasanex.DanmakuRow
import app.brasanex.StreamResult
import com.kuaishou.akdanmaku.ui.DanmakuView
import com.obnetor.appupdate.MainActivity
import com.obnetor.appupdate.SnapshotOfflineShellTest
import com.obnetor.appupdate.XfdmStart
import com.obnetor.xfdm.core.media.danmaku.DanmakuEngineReflection
import com.obnetor.xfdm.core.media.player.MediaPlayerEntryPoint
import com.obnetor.xfdm.data.local.download.MediaCacheGroupEntity
import com.obnetor.xfdm.data.local.download.OfflineDanmakuSnapshotEntity
import com.obnetor.xfdm.data.local.download.OfflineDownloadCacheGroupEntity
import com.obnetor.xfdm.data.local.download.OfflineDownloadEntity
import com.obnetor.xfdm.data.local.download.OfflineDownloadModule
import com.obnetor.xfdm.data.repository.download.DanmakuRowsCodec
import com.obnetor.xfdm.data.repository.download.OfflineAttachmentFileStore
import com.obnetor.xfdm.domain.model.play.DanmakuMode
import com.obnetor.xfdm.domain.model.play.DanmakuSource
import com.obnetor.xfdm.feature.play.PlayViewModel
import dagger.hilt.android.EntryPointAccessors
import java.io.File
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * D2 from the start: a finished download put in place with the test's own clip and danmaku (the offline database's rows
 * with a valid lease, the download index, the media cache's bytes, the danmaku snapshot); with the server out of reach,
 * the downloads page's 播放 plays it from the cache and its stored danmaku reach the renderer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp")
class OfflinePlayShellTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * True when at least one semantics node matches. Duplicate labels still count, and an absent
     * label gives false rather than an exception.
     */
    private fun shows(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    /**
     * Polls for up to 30 s of real time until [until] holds. By default that means [what] appears
     * as a substring of any node's text. A timeout becomes an AssertionError carrying the whole
     * screen's text, so the failure shows what was visible at the time.
     */
    private fun waitFor(what: String, until: () -> Boolean = { shows(hasText(what, substring = true)) }) = try {
        // Each check first advances the Compose main clock by 250 ms, so time-based UI work moves
        // forward between checks.
        compose.waitUntil(30_000) { compose.mainClock.advanceTimeBy(250); until() }
    } catch (e: Throwable) {
        throw AssertionError("$what: not reached; the screen shows:\n" + XfdmStart.screenText(compose), e)
    }

    /**
     * Waits for [text] as a substring, then clicks the first node whose text equals it exactly.
     * When several nodes match, the first in tree order is clicked.
     */
    private fun tap(text: String) {
        waitFor(text)
        compose.onAllNodes(hasText(text))[0].performClick()
    }

    /**
     * Depth-first search of the view tree, the root itself included, that returns the first view
     * of [type]. It returns null when there is none, e.g. before the player screen exists.
     */
    private fun <T : View> find(view: View, type: Class<T>): T? = type.takeIf { it.isInstance(view) }?.cast(view)
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), type) } }

    /**
     * The Media3 player bound to the first PlayerView under the window's decor view, or null while
     * no PlayerView is attached.
     */
    private fun player(): Player? = find(compose.activity.window.decorView, PlayerView::class.java)?.player

    /**
     * Content strings of the items held by the first DanmakuView's engine, read through
     * DanmakuEngineReflection. The list is empty when the view, its player or its data system is
     * missing. A null sorted list throws inside the poll, which waitFor then reports as not
     * reached.
     */
    private fun engineTexts() = find(compose.activity.window.decorView, DanmakuView::class.java)?.danmakuPlayer?.let { player ->
        DanmakuEngineReflection.getDataSystem(player)?.let { DanmakuEngineReflection.getSortedData(it)!! }
    }.orEmpty().map { it.data.content }

    /** Episode 101 (星海旅人 启航) downloaded: the rows the app keeps on a finished download, its index entry and cached bytes. */
    private fun putFinishedDownload() {
        val context = compose.activity.applicationContext
        // One id keys the download index entry, the offline database rows and the danmaku file
        // alike.
        val id = "offline-test-101"
        val group = "episode-101"
        // The cache key is shared by the CacheWriter, the download request and the final
        // assertion; for this group it reads xfdm-m1/episode-101/0.
        val key = "xfdm-m1/$group/0"
        // The path is relative to the test run's working directory, which must therefore contain
        // stubs/server.
        val clip = File("stubs/server/media/clip-c/video.mp4").readBytes()
        val now = System.currentTimeMillis()
        // The cache is taken from the app's own Hilt graph, so the bytes land where playback
        // looks. The !! fails the test if the store holds no cache.
        val cache = EntryPointAccessors.fromApplication(context, MediaPlayerEntryPoint::class.java).cacheStore().cache!!
        // Copies the clip through CacheDataSource into the cache. The URI never has to resolve,
        // because ByteArrayDataSource supplies the bytes and the custom key names the entry.
        CacheWriter(CacheDataSource(cache, ByteArrayDataSource(clip)), DataSpec.Builder().setUri(Uri.parse("test:clip")).setKey(key).build(), null, null).cache()
        // Records the download as STATE_COMPLETED with a content length equal to the clip size,
        // start and update times both now, and no stop or failure reason. The request data carries
        // that same size as text.
        DefaultDownloadIndex(StandaloneDatabaseProvider(context)).putDownload(
            Download(DownloadRequest.Builder(id, Uri.parse("test:clip")).setCustomCacheKey(key).setData(clip.size.toString().toByteArray()).build(),
                Download.STATE_COMPLETED, now, now, clip.size.toLong(), Download.STOP_REASON_NONE, Download.FAILURE_REASON_NONE),
        )
        // One danmaku row whose text is the one the last wait of the test looks for, encoded with
        // the codec the app uses for snapshots.
        val danmaku = DanmakuRowsCodec.encodeRows(listOf(DanmakuRow(1L, 500L, "离线弹幕来了", "#FFFFFF", DanmakuMode.Scroll, DanmakuSource.Own)))
        // Writes the encoded rows to a file. The returned relative path and byte size go into the
        // snapshot row below.
        val stored = OfflineAttachmentFileStore(context).storeDanmaku(id, danmaku)
        // Opens the offline database directly and closes it once the writes are done.
        OfflineDownloadModule.provideOfflineDownloadDatabase(context).run {
            // runBlocking makes every suspend DAO write finish before the UI is driven.
            runBlocking {
                getOfflineDownloadDao().upsertMediaCacheGroup(MediaCacheGroupEntity(group, "test", "mp4", 1L, 101L, "clip-c", "1", "source",
                    "test", "test", "test", "protected", now, clip.size.toLong(), 0L, now, now))
                // The two times after lease-test span from one minute ago to thirty days ahead (30
                // × 86,400,000 ms), with the lease marked valid and both states complete.
                getOfflineDownloadDao().upsertDownload(OfflineDownloadEntity(id, 1L, 101L, "mp4", "source", "clip-c", "1", clip.size.toLong(),
                    "public_installation", null, null, "lease-test", now - 60_000L, now + 30 * 86_400_000L, "valid", "complete", "complete",
                    now, now, null, now - 60_000L))
                // Ties the download id to the episode-101 group upserted just above.
                getOfflineDownloadDao().insertCacheGroup(OfflineDownloadCacheGroupEntity(id, group, "media"))
                // The snapshot row points at the stored danmaku file and records its byte size.
                getOfflineDownloadDao().insertDanmakuSnapshot(OfflineDanmakuSnapshotEntity(id, stored.relativePath, 1, now, 1, stored.byteSize, "complete"))
            }
            close()
        }
    }

    @Test
    fun finishedDownloadPlaysFromTheCacheWithTheServerOutOfReach() {
        // Data is planted before the first tap, so the downloads page finds it on its first load.
        putFinishedDownload()
        tap("同意并继续")
        tap("我的")
        tap("下载管理")
        // The offline-ready label confirms the list has loaded before the server is cut off.
        waitFor("已下载，可离线播放")
        // After this, every call from the app to the server fails, so playback can only come from
        // local data.
        proxy.close()
        tap("播放")
        // Position past 500 ms means bytes were actually read and played with the network gone.
        waitFor("the episode playing") { (player()?.currentPosition ?: 0L) > 500L }
        // The cast fails the test if playback resolved to any StreamResult other than Ready.
        val source = ViewModelProvider(compose.activity)[PlayViewModel::class.java].uiState.value.playbackSource as StreamResult.Ready
        // The offline plan must name the exact key the clip was cached under.
        assertTrue(source.offlinePlaybackPlan?.cacheKey == "xfdm-m1/episode-101/0")
        waitFor("the stored danmaku handed to the renderer") { "离线弹幕来了" in engineTexts() }
    }

    companion object {
        /**
         * Set once per class before the activity starts, then closed partway through the test.
         */
        lateinit var proxy: SnapshotOfflineShellTest.Forwarder

        /** The app reads xfdm.supabase.url when its Hilt graph is built: it reaches the server through a forwarder the test closes. */
        @BeforeClass
        @JvmStatic
        fun reachTheServerThroughAForwarder() {
            // The forwarder targets whatever URL the build supplied. The property is then pointed
            // at the forwarder, so the app connects through it.
            proxy = SnapshotOfflineShellTest.Forwarder(URI(System.getProperty("xfdm.supabase.url")))
            System.setProperty("xfdm.supabase.url", proxy.url)
        }
    }
}

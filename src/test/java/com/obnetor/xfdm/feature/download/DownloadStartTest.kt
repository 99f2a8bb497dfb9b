package com.obnetor.xfdm.feature.download

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obnetor.appupdate.MainActivity
import com.obnetor.appupdate.XfdmStart
import com.obnetor.xfdm.core.media.download.MediaDownloadEntryPoint
import com.obnetor.xfdm.core.media.download.XfdmMediaDownloadService
import com.obnetor.xfdm.core.media.player.MediaPlayerEntryPoint
import com.obnetor.xfdm.data.local.download.OfflineDownloadEntity
import com.obnetor.xfdm.data.local.download.OfflineDownloadModule
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs

/**
 * D1-D3 from the start (MainActivity, the Hilt graph) on mobile data: the detail page's picker, whose download the app
 * refuses (the cache kinds it compares are hidden, blank); 下载管理 lists nothing, no lease to renew; 存储管理 shows the
 * usage, clears the cache, maintenance runs, Wi-Fi only caching closes cache writes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp")
class DownloadStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()

    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(what: String, done: () -> Boolean = { shows(what) }) = try {
        compose.waitUntil(20_000) { compose.mainClock.advanceTimeBy(250); done() }
    } catch (e: Throwable) {
        throw AssertionError("\"$what\" not shown; the screen shows:\n" + XfdmStart.screenText(compose), e)
    }

    private fun tap(text: String) = compose.onAllNodes(hasText(text))[0].performClick()

    private fun tapTag(tag: String) {
        waitFor(tag) { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasTestTag(tag))[0].performClick()
    }

    @Test
    fun downloadJobsFromTheStart() {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // The manifest's startup provider, as the system creates it (Robolectric does not).
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.obnetor.appupdate.androidx-startup")
        val intent = Intent(context, MainActivity::class.java).putExtra("com.example.xfdm.extra.ANIME_ID", 1L)
        ActivityScenario.launch<MainActivity>(intent).use {
            waitFor("同意并继续")
            tap("同意并继续")
            // D1: the detail page's download button, the picker's episodes, then the metered-network prompt.
            tapTag("anime-detail-download-button")
            tapTag("download-episode-101")
            tapTag("download-picker-submit")
            waitFor("本次允许")
            tap("本次允许")
            waitFor("该剧集暂不支持离线下载")
            tap("取消")
            // The app's download service, started as the app came to the foreground (in the background: reconcile, then
            // resume, resumed on the main looper), runs on the graph's download manager.
            waitFor("download service started") { compose.waitForIdle(); shadowOf(context).peekNextStartedService() != null }
            val started = shadowOf(context).nextStartedService
            assertEquals(XfdmMediaDownloadService::class.java.name, started.component?.className)
            val service = Robolectric.buildService(XfdmMediaDownloadService::class.java, started).create().startCommand(0, 1)
            assertTrue(EntryPointAccessors.fromApplication(context, MediaDownloadEntryPoint::class.java).getDownloadManager().isInitialized)
            service.destroy()
            // D2: the downloads page lists nothing, and the lease renewal finds nothing to renew.
            compose.onAllNodes(hasContentDescription("返回"))[0].performClick()
            waitFor("我的")
            tap("我的")
            waitFor("下载管理")
            tap("下载管理")
            waitFor("还没有下载的剧集")
            // the page's own first renewal (reconcile, then renew) keeps the button disabled while it runs
            val renew = hasContentDescription("更新离线授权") and isEnabled()
            waitFor("更新离线授权 enabled") { compose.onAllNodes(renew).fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodes(renew)[0].performClick()
            waitFor("暂无需要更新的下载")
            compose.onAllNodes(hasContentDescription("返回"))[0].performClick()
            // D3: usage, clearing the streaming cache, cache maintenance.
            waitFor("设置")
            tap("设置")
            waitFor("存储管理")
            tap("存储管理")
            waitFor("usage") { shows("在线视频缓存") && !shows("正在读取") }
            assertTrue(shows("暂无离线下载"))
            compose.onNode(hasTestTag("storage-clear-streaming")).performScrollTo().performClick()
            waitFor("清除在线播放缓存？")
            compose.onAllNodes(hasText("清除缓存") and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
            // The disk as StatFs reports it (Robolectric's reads 0), then the app's maintenance pass: nothing to evict, writes open.
            val disk = context.filesDir
            ShadowStatFs.registerStats(disk, (disk.totalSpace shr 12).toInt(), (disk.freeSpace shr 12).toInt(), (disk.usableSpace shr 12).toInt())
            val graph = EntryPointAccessors.fromApplication(context, MediaPlayerEntryPoint::class.java)
            assertEquals(0L, runBlocking { graph.cacheMaintenanceCoordinator().clearCache() }!!.removedBytes)
            assertTrue(graph.cacheMetrics().isOpen())
            // 仅使用 Wi-Fi 缓存 on: the page shows it stored, and on this mobile network the app's cache writes close.
            compose.onNode(hasTestTag("storage-online-cache-wifi-only-switch")).performScrollTo().performClick()
            waitFor("仅在 Wi-Fi 下写入新的在线视频缓存")
            // the gate is closed by the application scope's collector on the main looper, which only an idle runs
            waitFor("cache writes closed") { compose.waitForIdle(); !graph.cacheMetrics().isOpen() }
        }
    }

    /** D2: in 编辑, a tap on an anime's card selects all its downloads (two episodes in the app's offline database), and 删除 asks for both. */
    @Test
    fun editSelectsAnAnimesDownloadsTogether() {
        val now = System.currentTimeMillis()
        OfflineDownloadModule.provideOfflineDownloadDatabase(context).run {
            listOf(101L, 102L).forEach { episode ->
                runBlocking { getOfflineDownloadDao().upsertDownload(OfflineDownloadEntity("download-$episode", 1L, episode, "mp4", "source", "c$episode", "1", 20_000L, "public_installation", null, null, null, null, null, null, "pending", "none", now, now, null)) }
            }
            close()
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            // the other test may have accepted the consent already (the app's preferences stay in the process)
            waitFor("同意并继续") { shows("同意并继续") || shows("我的") }
            if (shows("同意并继续")) tap("同意并继续")
            waitFor("我的")
            tap("我的")
            waitFor("下载管理")
            tap("下载管理")
            val card = hasText("星海旅人") and hasClickAction() and hasAnyAncestor(hasTestTag("download-group-1"))
            waitFor("星海旅人's downloads") { compose.onAllNodes(card).fetchSemanticsNodes().isNotEmpty() }
            tap("编辑")
            compose.onNode(card).performClick()
            tap("删除")
            waitFor("删除 2 个下载及其离线文件？")
        }
    }
}

/*
 * Checks that the ranking tab falls back to a stored snapshot when the backend can't be reached.
 * Before the class runs, the server URL property is pointed at a local Forwarder, so the test can
 * cut the connection partway through by closing it. The first launch accepts the privacy notice
 * and loads the ranking through the forwarder. After proxy.close(), the second launch must show
 * the offline notice and the same title inside the ranking-list tag. waitFor moves the test clock
 * while polling, and on a timeout it fails with a dump of the visible texts.
 */
package com.obnetor.appupdate

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** B10 from the start: the ranking tab is loaded through the server once; with the server out of reach, the reopened tab shows the cached snapshot. */
@RunWith(RobolectricTestRunner::class)
class SnapshotOfflineShellTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun waitFor(text: String, within: String? = null) = runCatching {
        val node = if (within == null) hasText(text) else hasText(text) and hasAnyAncestor(hasTestTag(within))
        // Each poll advances the test clock 500 ms so that loading delays and animations progress,
        // while the wait itself lasts up to 20 s in real time.
        compose.waitUntil(20_000) { compose.mainClock.advanceTimeBy(500); compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
    }
        .getOrElse { throw AssertionError("\"$text\" not shown; the screen shows:\n" + XfdmStart.screenText(compose), it) }

    @Test
    fun reopenedRankingShowsTheCachedSnapshotWhenTheServerIsOutOfReach() {
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("同意并继续")
            compose.onAllNodes(hasText("同意并继续"))[0].performClick()
            waitFor("排行")
            compose.onAllNodes(hasText("排行"))[0].performClick()
            // Passing within limits the match to nodes under the ranking-list tag, so the same
            // title shown elsewhere doesn't count.
            waitFor("星海旅人 第二季", "ranking-list")
        }
        // Closing the forwarder refuses new connections and drops the open ones, so the second
        // launch reaches no server through its URL.
        proxy.close()
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("排行")
            compose.onAllNodes(hasText("排行"))[0].performClick()
            waitFor("网络暂时不可用，已显示缓存内容")
            waitFor("星海旅人 第二季", "ranking-list")
        }
    }

    /** Forwards loopback connections to the replacement server until closed; closing drops the open ones too. */
    class Forwarder(target: URI) : AutoCloseable {
        private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        private val open = CopyOnWriteArrayList<Socket>()
        val url = "http://127.0.0.1:${server.localPort}"

        init {
            thread(isDaemon = true) {
                // runCatching keeps the loop alive after a failed accept or upstream connect; once
                // close() shuts the server socket, isClosed ends the loop.
                while (!server.isClosed) runCatching {
                    val client = server.accept()
                    val upstream = Socket(target.host, target.port)
                    open += listOf(client, upstream)
                    // One thread per direction copies bytes until the end of the stream.
                    pump(client, upstream)
                    pump(upstream, client)
                }
            }
        }

        private fun pump(from: Socket, to: Socket) = thread(isDaemon = true) {
            runCatching { from.getInputStream().copyTo(to.getOutputStream()) }
            // Half-closing passes the end of stream on to the other socket while the reverse
            // direction keeps running.
            runCatching { to.shutdownOutput() }
        }

        override fun close() {
            server.close()
            open.forEach { runCatching { it.close() } }
        }
    }

    companion object {
        lateinit var proxy: Forwarder

        /** The app reads xfdm.supabase.url when its Hilt graph is built: point it at the forwarder (one JVM a test class). */
        @BeforeClass
        @JvmStatic
        fun reachTheServerThroughAForwarder() {
            proxy = Forwarder(URI(System.getProperty("xfdm.supabase.url")))
            // This must happen before any activity launches, since the URL is read when the graph
            // is built.
            System.setProperty("xfdm.supabase.url", proxy.url)
        }
    }
}

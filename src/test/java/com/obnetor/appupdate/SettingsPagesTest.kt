package com.obnetor.appupdate

import android.os.Looper
import android.os.Process
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.obnetor.xfdm.core.datastore.XfdmNavigationBarStyle
import com.obnetor.xfdm.core.datastore.XfdmThemeMode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowProcess

/**
 * S9 and S2 from the start: the start applies the server's remote app settings (playback sampling rates);
 * 我的 → 设置 stores the theme, 偏好设置 the bar style and the confirmed 强制高画质, 关于稀饭动漫 opens the about page;
 * 隐私与数据处理 → 撤回并退出 withdraws consent and ends the app.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp")
class SettingsPagesTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** Taps once the page's transition has ended (a tap during it is lost), scrolled into view first. */
    private fun tap(text: String) {
        compose.mainClock.advanceTimeBy(1_000)
        compose.onAllNodes(hasText(text))[0].also { runCatching { it.performScrollTo() } }.performClick()
    }

    private fun back() {
        compose.mainClock.advanceTimeBy(1_000)
        compose.onAllNodes(hasContentDescription("返回"))[0].performClick()
    }

    private fun waitFor(text: String) = runCatching { compose.waitUntil(20_000) { shows(text) } }
        .getOrElse { throw AssertionError("'$text' not shown; the screen:\n" + XfdmStart.screenText(compose), it) }

    /** Waits with the main looper running what other threads hand it (the start's steps switch to the main thread). */
    private fun until(condition: () -> Boolean) = compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun <T> stored(read: suspend () -> T) = runBlocking { read() }

    @Test
    fun settingsPagesStoreAndOpen() {
        val prefs = compose.activity.userPreferencesRepository
        compose.waitUntil(20_000) { shows("同意并继续") || shows("我的") }
        if (shows("同意并继续")) tap("同意并继续")
        // once consent is given, XfdmApplication's start fetches get_android_app_settings and applies its rates
        val applied = { ShadowLog.getLogsForTag("XfdmPlaybackQoe").map { it.msg }.filter { it.startsWith("event=refresh_applied") } }
        until { applied().isNotEmpty() }
        assertEquals("event=refresh_applied rates={beta=1.0, release=0.5, special=0.2}", applied().last())
        waitFor("我的")
        tap("我的")
        waitFor("登录 / 注册")
        tap("设置")
        // the server offers 6.0.27: its optional update sheet comes up first and is put off
        waitFor("以后再说")
        tap("以后再说")
        compose.waitUntil(10_000) { !shows("以后再说") }
        tap("暗色")
        until { compose.onAllNodes(hasContentDescription("当前选择：暗色")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(XfdmThemeMode.Dark, stored { prefs.themeModeFlow.first() })
        tap("偏好设置")
        waitFor("高级材质底栏")
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNode(hasTestTag("profile-settings-navigation-material-switch")).performClick()
        until { stored { prefs.navigationBarStyleFlow.first() } == XfdmNavigationBarStyle.Solid }
        // 强制高画质 is switched on only after its confirmation
        compose.onNode(hasTestTag("profile-settings-lock-hls-1080p-switch")).performClick()
        waitFor("仍要开启")
        assertEquals(false, stored { prefs.playerLockHls1080pFlow.first() })
        tap("仍要开启")
        until { stored { prefs.playerLockHls1080pFlow.first() } }
        back()
        waitFor("关于稀饭动漫")
        tap("关于稀饭动漫")
        waitFor("设备信息")
        back()
        waitFor("隐私与数据处理")
        tap("隐私与数据处理")
        waitFor("撤回并退出")
        tap("撤回并退出")
        until { ShadowProcess.wasKilled(Process.myPid()) }
        assertNull(stored { prefs.privacyPolicyAcceptedVersionFlow.first() })
    }
}

package com.obnetor.appupdate

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A5 from the start: the shell's 我的 tab draws the account area's profile page (a new user sees its signed-out body),
 * and its entries open their full-screen pages: 下载管理 the downloads page, 设置 → 存储管理 the storage page.
 * 登录 / 注册 opens the login page; signing in with the demo account closes it and the tab shows the demo profile,
 * whose bell opens the notifications list.
 * A phone-sized screen: on Robolectric's default 470dp height the last row lies under the floating bottom bar.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp")
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the accepted privacy notice and the session outlive a test in this JVM
class ShellProfileTest {
    @get:Rule(order = 0)
    val processEnd = AppProcessEnd()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun tap(text: String) = compose.onAllNodes(hasText(text))[0].performClick()

    @Test
    fun profileTabOpensItsPages() {
        compose.waitUntil(20_000) { shows("同意并继续") }
        tap("同意并继续")
        compose.waitUntil(20_000) { shows("我的") }
        tap("我的")
        compose.waitUntil(20_000) { shows("登录后解锁更多") }
        compose.waitUntil(5_000) { shows("登录 / 注册") && shows("下载管理") }
        tap("下载管理")
        compose.waitUntil(10_000) { shows("离线下载") }
        compose.onAllNodes(hasTestTag("download-center"))[0].assertExists()
        compose.onAllNodes(hasContentDescription("返回"))[0].performClick()
        compose.waitUntil(10_000) { !shows("离线下载") }
        tap("设置")
        compose.waitUntil(10_000) { shows("存储管理") }
        tap("存储管理")
        compose.waitUntil(10_000) { shows("仅使用 Wi-Fi 缓存") }
    }

    @Test
    fun signInFromProfileTab() {
        compose.waitUntil(20_000) { shows("同意并继续") || shows("我的") }
        if (shows("同意并继续")) tap("同意并继续")
        compose.waitUntil(20_000) { shows("我的") }
        tap("我的")
        compose.waitUntil(20_000) { shows("登录 / 注册") }
        tap("登录 / 注册")
        compose.waitUntil(10_000) { shows("邮箱或用户名") }
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("demo@xfdm.local")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("demo1234")
        compose.onAllNodes(hasText("登录") and hasClickAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        compose.waitUntil(20_000) { shows("演示用户") && !shows("邮箱或用户名") }
        // the hub's bell opens the notifications list (A12)
        compose.onAllNodes(hasContentDescription("通知"))[0].performClick()
        compose.waitUntil(20_000) { shows("欢迎使用") }
    }
}

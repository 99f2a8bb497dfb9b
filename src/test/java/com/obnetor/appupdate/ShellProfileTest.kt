package com.obnetor.appupdate

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A5 from the start: the shell's 我的 tab draws the account area's profile page (a new user sees its signed-out body). */
@RunWith(RobolectricTestRunner::class)
class ShellProfileTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun profileTabShowsTheProfilePage() {
        compose.waitUntil(20_000) { shows("同意并继续") }
        compose.onAllNodes(hasText("同意并继续"))[0].performClick()
        compose.waitUntil(20_000) { shows("我的") }
        compose.onAllNodes(hasText("我的"))[0].performClick()
        compose.waitUntil(20_000) { shows("登录后解锁更多") }
        compose.waitUntil(5_000) { shows("登录 / 注册") && shows("下载管理") }
    }
}

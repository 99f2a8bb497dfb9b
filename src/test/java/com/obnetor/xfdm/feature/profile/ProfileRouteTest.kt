package com.obnetor.xfdm.feature.profile

import com.obnetor.xfdm.feature.member.MemberBackend
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performScrollToNode
import app.session.LoginIdentifier
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import theme.XfdmTheme

/** A5 on the screen: profileRoute, called with the shell's arguments, shows the signed-in user from the replacement server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ProfileRouteTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun showsTheSignedInUsersNameAndHub() {
        val backend = AccountBackend()
        runBlocking { backend.users.signIn(LoginIdentifier.Email("demo@xfdm.local"), "demo1234") }
        val viewModel = backend.profileViewModel()
        // No ad access arrives, so the ad view model never asks for material.
        val ads = ProfileAdvertisingViewModel(emptyFlow(), flowOf(false), { null }, { error("no audience") }, { _, _ -> error("no ads") })
        val pages = mutableListOf<Pair<String, Boolean>>()
        compose.setContent {
            XfdmTheme {
                profileRoute(
                    onSettingsClick = {}, onDownloadsClick = {}, onFeedbackClick = {}, onLoginClick = {}, isLoggedIn = true,
                    onAnimeClick = {}, onContinueWatchingClick = {}, onHistoryClick = { _, _ -> }, onSageAreaClick = {}, onSupportClick = {},
                    unreadCount = 0, pendingCount = 0, onNavigationVisibilityChange = {}, onAuthBlockChange = {}, onAdClick = {},
                    adsEnabled = false, onPageInstanceChange = { id, visible -> pages += id to visible }, onPaymentBlockChange = {},
                    searchQuery = null, refreshKey = 0L, onReportIssue = {}, viewModel = viewModel, advertisingViewModel = ads,
                    paymentViewModel = MemberBackend().paymentViewModel(),
                )
            }
        }
        compose.waitUntil(20000) { compose.onAllNodes(hasText("@demo")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("演示用户")).assertExists()
        compose.onNode(hasTestTag("profile_hub_list")).assertExists()
        compose.onNode(hasTestTag("profile_hub_list")).performScrollToNode(hasText("我的收藏"))
        check(pages.single().second) { pages.toString() }
    }
}

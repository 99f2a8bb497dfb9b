package com.obnetor.xfdm.feature.profile

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.compose.runtime.CompositionLocalProvider
import app.session.LoginIdentifier
import com.obnetor.xfdm.data.repository.feedback.ProductFeedbackRepositoryImpl
import com.obnetor.xfdm.data.supabase.avatar.AvatarPublicUrlResolver
import com.obnetor.xfdm.data.supabase.feedback.ProductFeedbackEnvProvider
import com.obnetor.xfdm.data.supabase.feedback.ProductFeedbackResponseParser
import com.obnetor.xfdm.data.supabase.feedback.SupabaseProductFeedbackRemoteDataSource
import com.obnetor.xfdm.domain.usecase.badges.ObserveMyBadgesUseCase
import com.obnetor.xfdm.domain.usecase.badges.RefreshMyBadgesUseCase
import com.obnetor.xfdm.domain.usecase.badges.SetPrimaryBadgeUseCase
import com.obnetor.xfdm.domain.usecase.feedback.*
import com.obnetor.xfdm.feature.member.MemberBackend
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import theme.XfdmTheme

/**
 * A6/A9 and A13 from the profile tab: the demo user opens 编辑 and 我的徽章 from profileRoute, wears and takes off a badge,
 * then 帮助反馈 opens product feedback (as the shell's ProductFeedbackContent does) and the filed issue is in 我的反馈.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ProfileSectionPagesTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String, other: String = text) = compose.waitUntil(20_000) { shows(text) || shows(other) }
    private fun click(text: String) = compose.onAllNodes(hasText(text))[0].performClick()

    /** The pages' hiltViewModel() finds these view models (built over the real repositories) in this store. */
    private val owner = object : ViewModelStoreOwner { override val viewModelStore = ViewModelStore() }

    private fun provide(key: String, model: ViewModel) {
        val factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = model as T
        }
        ViewModelProvider(owner.viewModelStore, factory)[key, model.javaClass]
    }

    @Test
    fun opensBadgesFromTheAccountPageAndFilesFeedbackFromTheHub() {
        val backend = AccountBackend()
        runBlocking { backend.users.signIn(LoginIdentifier.Email("demo@xfdm.local"), "demo1234") }
        val badges = backend.badges
        provide("androidx.lifecycle.ViewModelProvider.DefaultKey:" + MyBadgesViewModel::class.java.canonicalName,
            MyBadgesViewModel(ObserveMyBadgesUseCase(badges), RefreshMyBadgesUseCase(badges), SetPrimaryBadgeUseCase(badges)))
        val env = ProductFeedbackEnvProvider(backend.context)
        val repo = ProductFeedbackRepositoryImpl(
            SupabaseProductFeedbackRemoteDataSource(backend.postgrest, ProductFeedbackResponseParser(AvatarPublicUrlResolver(backend.client)), env), env)
        provide("product-feedback-0", ProductFeedbackViewModel(MatchProductIssuesUseCase(repo), CreateProductIssueUseCase(repo),
            SupportProductIssueUseCase(repo), AddProductIssueOccurrenceUseCase(repo), ListMyProductIssuesUseCase(repo),
            GetProductIssueUseCase(repo), GetProductFeedbackEnvLabelUseCase(repo), SavedStateHandle()))
        val ads = ProfileAdvertisingViewModel(emptyFlow(), flowOf(false), { null }, { error("no audience") }, { _, _ -> error("no ads") })
        val profile = backend.profileViewModel()
        val payment = MemberBackend().paymentViewModel()
        compose.setContent {
            XfdmTheme { CompositionLocalProvider(LocalViewModelStoreOwner provides owner) {
                var feedbackOpen by remember { mutableStateOf(false) }
                if (feedbackOpen) ProductFeedbackRoute(onBack = { feedbackOpen = false }) else profileRoute(
                    onSettingsClick = {}, onDownloadsClick = {}, onFeedbackClick = { feedbackOpen = true }, onLoginClick = {}, isLoggedIn = true,
                    onAnimeClick = {}, onContinueWatchingClick = {}, onHistoryClick = { _, _ -> }, onSageAreaClick = {}, onSupportClick = {},
                    unreadCount = 0, pendingCount = 0, onNavigationVisibilityChange = {}, onAuthBlockChange = {}, onAdClick = {},
                    adsEnabled = false, onPageInstanceChange = { _, _ -> }, onPaymentBlockChange = {},
                    searchQuery = null, refreshKey = 0L, onReportIssue = {}, viewModel = profile, advertisingViewModel = ads,
                    paymentViewModel = payment,
                )
            } }
        }
        waitFor("@demo")
        click("编辑")
        waitFor("编辑资料")
        compose.onNode(hasTestTag("profile_my_badges_entry")).performScrollTo().performClick()
        waitFor("早期测试者")
        compose.onAllNodes(hasText("早期测试者"))[0].performScrollTo().performClick()
        waitFor("已佩戴「早期测试者」")
        compose.onNode(hasTestTag("my-badges-unwear")).performScrollTo().performClick()
        waitFor("已取下徽章")
        // back: badges -> account page -> hub
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor("编辑资料")
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNode(hasTestTag("profile_hub_list")).performScrollToNode(hasText("帮助反馈"))
        click("帮助反馈")
        waitFor("一句话描述")
        val title = "缓存清理后封面空白 " + System.currentTimeMillis().toString(36)
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(title)
        compose.onNode(hasText("界面与性能")).performScrollTo().performClick()
        click("提交")
        waitFor("仍然提交", "完成")
        if (shows("仍然提交")) click("仍然提交")
        waitFor("完成")
        click("我的反馈")
        waitFor(title)
        backend.db.close()
    }
}

package com.obnetor.xfdm.feature.member

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import app.session.LoginIdentifier
import com.obnetor.xfdm.domain.model.profile.ProfileExamPart
import com.obnetor.xfdm.domain.model.profile.ProfileOrderFilter
import com.obnetor.xfdm.domain.model.profile.ProfileOrderStatus
import com.obnetor.xfdm.domain.usecase.profile.SearchProfilesUseCase
import com.obnetor.xfdm.feature.member.MemberBackend.Companion.await
import com.obnetor.xfdm.feature.member.MemberBackend.Companion.sql
import com.obnetor.xfdm.feature.profile.AccountBackend
import com.obnetor.xfdm.feature.profile.ProfileAdvertisingViewModel
import com.obnetor.xfdm.feature.profile.ProfileState
import com.obnetor.xfdm.feature.profile.profileRoute
import io.github.jan.supabase.gotrue.auth
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import theme.XfdmTheme

/** M1 and M2 from the profile route: a plan bought on the membership page opens its pay page; the orders page lists and cancels the order;
 *  the verification page lists the exams and starts the next one. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MembershipSectionTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val backend = AccountBackend()

    @Before
    @After
    fun cleanUp() {
        sql("delete from orders where user_id = :'u'", "u" to MIKA)
        runBlocking { backend.client.auth.signOut() }
    }

    /** Waits with the main looper's clock moving on (the loads retry after delays on the main dispatcher). */
    private fun waitFor(node: SemanticsMatcher) = await({ compose.waitForIdle(); compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }) { it }

    @Test
    fun buyOnTheMembershipPageThenCancelOnTheOrdersPage() {
        runBlocking { backend.users.signIn(LoginIdentifier.Email("mika@xfdm.local"), "mika1234") }
        val profile = backend.profileViewModel()
        val payment = MemberBackend(backend).paymentViewModel()
        var examStarted: ProfileExamPart? = null
        val ads = ProfileAdvertisingViewModel(emptyFlow(), flowOf(false), { null }, { error("no audience") }, { _, _ -> error("no ads") })
        compose.setContent {
            XfdmTheme {
                profileRoute(
                    {}, {}, {}, {}, true, {}, {}, { part, _ -> examStarted = part }, {}, {}, 0, 0, {}, {}, {}, false, { _, _ -> }, {}, null, 0L, {},
                    viewModel = profile, advertisingViewModel = ads, paymentViewModel = payment,
                )
            }
        }
        // the hub of mika's page, once its page data (with the plans) has come
        await({ (profile.state.value as? ProfileState.LoggedInState)?.pageData?.membershipPlans.orEmpty() }) { it.isNotEmpty() }
        waitFor(hasText("@mika"))
        compose.onNodeWithTag("profile_hub_list").performScrollToNode(hasText("立即开通"))
        compose.onNodeWithText("立即开通").performClick()

        waitFor(hasTestTag("profile_membership_plan_$MONTHLY"))
        compose.onNodeWithTag("profile_membership_plan_$MONTHLY").performScrollTo().performClick()
        compose.onNodeWithTag("profile_membership_pay_cta").performScrollTo().performClick()
        await({ compose.waitForIdle(); runCatching { compose.onNodeWithTag("profile_checkout_wxpay").assertExists() }.isSuccess }) { it }
        // the sheet's rows are tapped through their click actions (the modal sheet's window lies outside the test's touch bounds)
        compose.onNodeWithTag("profile_checkout_wxpay").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithTag("profile_checkout_confirm").performSemanticsAction(SemanticsActions.OnClick)

        val opened = await({ compose.waitForIdle(); shadowOf(compose.activity).nextStartedActivity }) { it != null }!!
        assertEquals(Intent.ACTION_VIEW, opened.action)
        val order = runBlocking { SearchProfilesUseCase(backend.profiles).search(ProfileOrderFilter.All.apiStatus) }.items.single()
        assertEquals(order.payUrl, opened.dataString)
        assertEquals("月度会员" to "wxpay", order.productName to order.payMethod)
        // the billing stand-in never pays: the order stays pending, the server holds no membership (a row fails the division),
        // and back on the hub the membership is still on offer
        assertEquals(ProfileOrderStatus.Pending, order.status)
        sql("select 1 / (1 - count(*))::int from memberships where user_id = :'u'", "u" to MIKA)
        compose.onNodeWithContentDescription("返回").performScrollTo().performClick()
        compose.onNodeWithTag("profile_hub_list").performScrollToNode(hasText("立即开通"))

        compose.onNodeWithTag("profile_hub_list").performScrollToNode(hasText("我的订单"))
        compose.onNodeWithText("我的订单").performClick()
        waitFor(hasText(order.tradeNo))
        compose.onNodeWithText("待支付").assertExists()
        compose.onNodeWithTag("profile_cancel_order").performScrollTo().performClick()
        waitFor(hasText("已取消"))
        val cancelled = runBlocking { SearchProfilesUseCase(backend.profiles).search(ProfileOrderFilter.All.apiStatus) }.items.single()
        assertEquals(ProfileOrderStatus.Cancelled, cancelled.status)

        // mika has passed etiquette, so the comprehensive exam is the one to start
        compose.onNodeWithContentDescription("返回").performScrollTo().performClick()
        compose.onNodeWithTag("profile_hub_list").performScrollToNode(hasText("账号验证"))
        compose.onNodeWithText("账号验证").performClick()
        waitFor(hasText("综合考试"))
        compose.onNodeWithText("礼仪考试").assertExists()
        compose.onNodeWithText("开始考试").performScrollTo().performClick()
        assertEquals(ProfileExamPart.Comprehensive, examStarted)
    }

    private companion object {
        const val MONTHLY = "5e1f0001-0000-4000-8000-000000000001"
        const val MIKA = "22222222-2222-4222-8222-222222222222"
    }
}

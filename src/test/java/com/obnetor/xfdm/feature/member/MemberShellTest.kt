package com.obnetor.xfdm.feature.member

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.clienttrust.ClientTrustState
import com.obnetor.appupdate.MainActivity
import com.obnetor.xfdm.domain.model.profile.ProfileOrderFilter
import com.obnetor.xfdm.feature.member.MemberBackend.Companion.sql
import com.obnetor.xfdm.feature.profile.ProfileViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * X14, M1 (with its unpaid-order prompt), M2 and the payment-result link (S6) from the start: MainActivity with the program's Hilt graph, signed in from the 我的 tab; the view models
 * read here are the ones the shell's pages draw (the activity's Hilt view models).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp")
class MemberShellTest : MemberShellSteps() {
    @Before
    @After
    fun cleanUp() {
        sql("delete from orders where user_id = :'u'", "u" to MIKA)
    }

    private inline fun <reified T : androidx.lifecycle.ViewModel> viewModel() = ViewModelProvider(compose.activity)[T::class.java]
    private fun back() = compose.onAllNodes(hasContentDescription("返回"))[0].performScrollTo().performClick()

    @Test
    fun a_clientTrustBuyAndOrders() {
        signIn("mika@xfdm.local", "mika1234", "@mika")
        // X14: the session MainActivity establishes for the user fails closed (no native proof)
        // (off the main thread, with the main looper run while waiting: the sign-in's own establishment resumes there holding the lock)
        val session = compose.activity.establishClientTrustSession
        val establishing = CoroutineScope(Dispatchers.IO).async { session.loadBadges(true) }
        waitFor("client trust") { compose.waitForIdle(); establishing.isCompleted }
        val trust = runBlocking { establishing.await() }
        assertTrue(trust.toString(), trust is ClientTrustState.IntegrityRequired || trust is ClientTrustState.VerificationUnavailable)

        // M1: monthly plan, WeChat Pay: the pay page opens through the app's opener; back in the app the order is pending
        hub("立即开通")
        checkout()
        val payUrl = payPage()
        val tradeNo = payUrl.substringAfterLast('/')
        assertEquals(System.getProperty("xfdm.supabase.url") + "/pay/$tradeNo", payUrl)
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        waitFor("result") { shows("支付结果") && shows(tradeNo) && shows("月度会员") }
        // the billing stand-in never pays: no membership on the server, still on offer on the page
        sql("select 1 / (1 - count(*))::int from memberships where user_id = :'u'", "u" to MIKA)
        repeat(2) { back() }
        waitFor("hub") { shows("立即开通") }

        // M1 recovery: a second order while this one is unpaid asks first; 去支付 opens the same order's pay page, 取消并重新下单
        // cancels it on the server and opens a new order's
        hub("立即开通")
        checkout()
        prompt("去支付")
        assertEquals(payUrl, payPage())
        checkout()
        prompt("取消并重新下单")
        val newTradeNo = payPage().substringAfterLast('/')
        assertTrue(newTradeNo, newTradeNo.startsWith("XF") && newTradeNo != tradeNo)
        sql("select 1 / count(*)::int from orders where trade_no = :'t' and status = 'cancelled'", "t" to tradeNo)
        back()
        waitFor("hub") { shows(hasTestTag("profile_hub_list")) }

        // M2: the orders page lists the order; the filter, the detail, cancel
        hub("我的订单")
        waitFor("orders") { shows(newTradeNo) && shows("待支付") }
        val profile = viewModel<ProfileViewModel>()
        profile.changeOrderFilter(ProfileOrderFilter.Paid)
        waitFor("paid filter") { !shows(newTradeNo) }
        profile.changeOrderFilter(ProfileOrderFilter.Pending)
        waitFor("pending filter") { shows(newTradeNo) }
        compose.onNode(hasTestTag("profile_cancel_order")).performScrollTo().performClick()
        // the cancel's answer resumes on the main looper, which shows() runs; then the pending list is reloaded without the order
        waitFor("cancel") { !shows(newTradeNo) }
        profile.changeOrderFilter(ProfileOrderFilter.All)
        waitFor("cancelled") { shows("已取消") }
        // the detail is offered for paid orders: test-side only, the order is marked paid
        sql("update orders set status = 'paid', paid_at = now() where trade_no = :'t'", "t" to newTradeNo)
        profile.changeOrderFilter(ProfileOrderFilter.Paid)
        waitFor("paid") { shows(hasTestTag("profile_order_detail")) }
        compose.onNode(hasTestTag("profile_order_detail")).performScrollTo().performClick()
        waitFor("detail") { compose.onAllNodes(hasText(newTradeNo)).fetchSemanticsNodes().size > 1 && shows("已完成") }
        repeat(2) { if (!shows(hasTestTag("profile_hub_list"))) compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor("hub") { shows(hasTestTag("profile_hub_list")) }

        // S6: MainActivity started with the payment trade-number extra shows that order's result on 我的
        compose.activityRule.scenario.close()
        val link = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("com.example.xfdm.extra.PAYMENT_TRADE_NO", tradeNo)
        ActivityScenario.launch<MainActivity>(link).use {
            waitFor("linked result") { shows("支付结果") && shows(tradeNo) && shows("订单已取消，请重新下单。") }
        }
    }

    /** On 立即开通's page: the monthly plan, WeChat Pay, confirmed. */
    private fun checkout() {
        waitFor("plans") { shows(hasTestTag("profile_membership_plan_$MONTHLY")) }
        idle() // the page's buttons take one tap per 600 ms
        compose.onNode(hasTestTag("profile_membership_plan_$MONTHLY")).performScrollTo().performClick()
        compose.onNode(hasTestTag("profile_membership_pay_cta")).performScrollTo().performClick()
        waitFor("checkout") { shows(hasTestTag("profile_checkout_wxpay")) }
        // the sheet's and the dialog's buttons are tapped through their click actions (their windows lie outside the test's touch bounds)
        compose.onNode(hasTestTag("profile_checkout_wxpay")).performSemanticsAction(SemanticsActions.OnClick)
        compose.onNode(hasTestTag("profile_checkout_confirm")).performSemanticsAction(SemanticsActions.OnClick)
    }

    /** The unpaid-order prompt, answered with [choice]. */
    private fun prompt(choice: String) {
        waitFor("prompt") { shows("你有一笔未支付订单") }
        compose.onNode(hasText(choice) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
    }

    /** The URL of the pay page the app opened. */
    private fun payPage(): String {
        var opened: Intent? = null
        waitFor("pay page") { opened = shadowOf(compose.activity).nextStartedActivity; opened != null }
        assertEquals(Intent.ACTION_VIEW, opened!!.action)
        return opened!!.dataString!!
    }

    private companion object {
        const val MONTHLY = "5e1f0001-0000-4000-8000-000000000001"
    }
}

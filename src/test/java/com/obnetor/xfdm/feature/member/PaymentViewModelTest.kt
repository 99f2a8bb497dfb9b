/*
 * Drives PaymentViewModel against a real MemberBackend signed in as mika, checking checkout, order
 * queries, restart recovery, cancel and membership sync. Each view model is built by viewModel(),
 * which wires every use case to one backend's payments, profiles and adFree and to a recovery
 * coordinator whose storage lives in that backend's dataStore. A second view model on the same
 * coordinator plays the restarted app. cleanUp runs before and after each test, so orders,
 * memberships and the session never carry over. Test-side SQL marks orders paid and inserts
 * memberships, since nothing in the flow does so by itself.
 */
package com.obnetor.xfdm.feature.member

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import app.payment.CancelOrderResult
import app.payment.CreateOrderResult
import app.payment.LifecycleOutcome
import com.obnetor.xfdm.data.repository.payment.DefaultPaymentRecoveryCoordinator
import com.obnetor.xfdm.data.repository.payment.PaymentRecoveryStorage
import com.obnetor.xfdm.domain.model.payment.CheckoutOrderStatus
import com.obnetor.xfdm.domain.model.payment.PayMethod
import com.obnetor.xfdm.domain.model.payment.PaymentRecoveryEntry
import com.obnetor.xfdm.domain.usecase.payment.CancelOrderUseCase
import com.obnetor.xfdm.domain.usecase.payment.CreateOrderUseCase
import com.obnetor.xfdm.domain.usecase.payment.GetMembershipExpiryUseCase
import com.obnetor.xfdm.domain.usecase.payment.GetOrderStatusUseCase
import com.obnetor.xfdm.domain.usecase.payment.GetPaymentMethodsUseCase
import com.obnetor.xfdm.domain.usecase.payment.RetryPaymentRecoveryUseCase
import com.obnetor.xfdm.domain.usecase.payment.SyncOrderUseCase
import com.obnetor.xfdm.domain.usecase.payment.SyncPaidOrderMembershipUseCase
import com.obnetor.xfdm.domain.usecase.payment.UpdateOrderStateUseCase
import com.obnetor.xfdm.domain.usecase.profile.GetProfileDetailsUseCase
import com.obnetor.xfdm.domain.usecase.profile.ObserveProfilesUseCase
import com.obnetor.xfdm.feature.member.MemberBackend.Companion.await
import com.obnetor.xfdm.feature.member.MemberBackend.Companion.sql
import com.obnetor.xfdm.feature.profile.MembershipSyncUiState
import com.obnetor.xfdm.feature.profile.PaymentHost
import com.obnetor.xfdm.feature.profile.PaymentPhase
import com.obnetor.xfdm.feature.profile.PaymentViewModel
import app.session.UserSessionState
import app.session.isVipActive
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PaymentViewModelTest {
    private val backend = MemberBackend()
    /**
     * Shared by default across viewModel() calls, so a second view model reads the trade number
     * the first one stored.
     */
    private val coordinator = DefaultPaymentRecoveryCoordinator(backend.payments, PaymentRecoveryStorage(backend.dataStore))

    /**
     * The second test passes a fresh backend and its own coordinator, keeping the member's session
     * and stored recovery apart from backend's.
     */
    private fun viewModel(b: MemberBackend = backend, recovery: DefaultPaymentRecoveryCoordinator = coordinator) = PaymentViewModel(
        CreateOrderUseCase(b.payments), UpdateOrderStateUseCase(b.payments), CancelOrderUseCase(b.payments),
        GetProfileDetailsUseCase(b.profiles), GetMembershipExpiryUseCase(b.payments), GetOrderStatusUseCase(b.payments),
        GetPaymentMethodsUseCase(b.payments), SyncOrderUseCase(recovery), SyncPaidOrderMembershipUseCase(recovery, b.adFree),
        ObserveProfilesUseCase(b.profiles),
    )

    @Before
    @After
    fun cleanUp() {
        sql("delete from orders where user_id = :'u'", "u" to MIKA)
        sql("delete from memberships where user_id = :'u'", "u" to MIKA)
        // Only backend is signed out here; other backends a test creates must sign out themselves.
        backend.signOut()
    }

    @Test
    fun buyMembershipOpensPayPageQueriesRecoversAndCancels() {
        backend.signIn("mika@xfdm.local", "mika1234")
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller.get()
        val viewModel = viewModel()
        activity.setContent { PaymentHost({}, {}, {}, viewModel = viewModel) }

        // choose the monthly plan, pay with Alipay: the pay page opens through the app's opener
        viewModel.startCheckout(MONTHLY, PayMethod.Alipay)
        // Polls until the activity has recorded a started activity; peek leaves it queued rather
        // than consuming it.
        val opened = await({ shadowOf(activity).peekNextStartedActivity() }) { it != null }!!
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertTrue(opened.dataString!!, opened.dataString!!.startsWith(System.getProperty("xfdm.supabase.url") + "/pay/XF"))
        // The assertion requires the view model to clear the URL once the host has opened the
        // page, so a recomposition does not open it again.
        assertNull(viewModel.state.value.openPayUrl)

        // back from the pay page: the order is queried and stays unpaid (billing stand-in)
        controller.pause().resume()
        val pending = await({ viewModel.state.value }) { it.order != null }
        assertEquals(CheckoutOrderStatus.Pending, pending.order!!.status)
        // The query after resume may still be running, so either Loading or Pending is accepted.
        assertTrue(pending.phase == PaymentPhase.Loading || pending.phase == PaymentPhase.Pending)
        viewModel.hideResult()

        // after a restart the stored trade number leads back to the order; app-start recovery finds it pending
        val restarted = viewModel()
        // No trade number is given, so the order can only come from what the shared coordinator
        // stored during the first checkout.
        restarted.openResult(null)
        val recovered = await({ restarted.state.value }) { it.order != null }
        assertEquals(pending.order!!.tradeNo, recovered.order!!.tradeNo)
        // The same coordinator's cold-start pass sees the order still unpaid and reports Pending.
        val outcome = runBlocking { RetryPaymentRecoveryUseCase(coordinator).retryRecovery(PaymentRecoveryEntry.ColdStart) }
        assertTrue(outcome.toString(), outcome is LifecycleOutcome.Pending)

        // cancel: querying again shows the order cancelled; the membership is unchanged
        val cancelled = runBlocking { CancelOrderUseCase(backend.payments).cancelOrder(pending.order!!.id) }
        // The cast throws if the cancel did not succeed, which fails the test before the state
        // checks.
        assertEquals(CheckoutOrderStatus.Cancelled, (cancelled as CancelOrderResult.Success).order.status)
        // Queries the same order again; the server now answers cancelled, which the view model
        // turns into Failed with the message below.
        restarted.reopenResult()
        val failed = await({ restarted.state.value }) { it.phase == PaymentPhase.Failed }
        assertEquals("订单已取消，请重新下单。", failed.message)
        val membership = runBlocking { backend.payments.clearCache() }!!
        assertFalse(membership.vipIsPermanent)
        assertNull(membership.vipExpiresAt)
    }

    /**
     * Before sign-in, the malformed product id is expected to be rejected as a Failure.
     */
    @Test
    fun paidOrderCountsOnlyWhenExpiryMovesAndMembersCannotCheckOut() {
        // a product id that is no UUID never reaches the server
        val invalid = runBlocking { CreateOrderUseCase(backend.payments).createOrder("1", PayMethod.Alipay) }
        assertTrue(invalid is CreateOrderResult.Failure)

        backend.signIn("mika@xfdm.local", "mika1234")
        val order = runBlocking { CreateOrderUseCase(backend.payments).createOrder(MONTHLY, PayMethod.Wxpay) } as CreateOrderResult.Success
        // test-side only: the billing stand-in never marks an order paid
        sql("update orders set status = 'paid', paid_at = now() where trade_no = :'t'", "t" to order.tradeNo)
        val viewModel = viewModel()
        viewModel.openResult(order.tradeNo)
        // paid, but the session's membership expiry did not move: not counted
        val unsynced = await({ viewModel.state.value }, stepMillis = 2_000, timeoutMillis = 40_000) {
            it.membershipSync == MembershipSyncUiState.RetryableFailure
        }
        assertEquals(PaymentPhase.Paid, unsynced.phase)

        // test-side only: the membership the payment bought; now the expiry moved and the sync counts
        sql("insert into memberships (user_id, expires_at) values (:'u', now() + interval '30 days')", "u" to MIKA)
        // With the membership row inserted, a retry now finds the expiry moved and reaches Synced.
        viewModel.retryMembershipSync()
        await({ viewModel.state.value }, stepMillis = 2_000) { it.membershipSync == MembershipSyncUiState.Synced }

        // a member's checkout does nothing: the member signs in afresh
        backend.signOut()
        // A new backend signs in afresh, so its session loads the membership inserted above
        // instead of the earlier profile.
        val memberBackend = MemberBackend()
        memberBackend.signIn("mika@xfdm.local", "mika1234")
        // Waits up to 15 s for the first SignedIn state; the profile it carries must count as an
        // active VIP at the current instant.
        val session = runBlocking { withTimeout(15_000) { memberBackend.profiles.observeProfile().first { it is UserSessionState.SignedIn } } }
        val profile = (session as UserSessionState.SignedIn).profile
        assertTrue(profile.toString(), isVipActive(profile.vipIsPermanent, profile.vipExpiresAt, Instant.now()))
        val member = viewModel(memberBackend, DefaultPaymentRecoveryCoordinator(memberBackend.payments, PaymentRecoveryStorage(memberBackend.dataStore)))
        val observedFrom = System.currentTimeMillis()
        // Lets more than 3 s pass, sampled every 200 ms, so the view model has observed the
        // member's profile before checkout starts.
        await({ System.currentTimeMillis() }, stepMillis = 200) { it - observedFrom > 3_000 }
        member.startCheckout(MONTHLY, PayMethod.Alipay)
        // The predicate always holds, so the first state await reads is taken.
        val after = await({ member.state.value }, stepMillis = 1_000) { true }
        // No pending checkout, pay URL, unpaid-order prompt or error: for a member, startCheckout
        // left the state untouched.
        assertFalse(after.toString(), after.checkoutPending)
        assertNull(after.openPayUrl)
        assertNull(after.pendingExists)
        assertNull(after.checkoutError)
        memberBackend.signOut()
    }

    /**
     * The ids repeat MemberShellSteps' constants because this class does not extend it.
     */
    private companion object {
        const val MONTHLY = "5e1f0001-0000-4000-8000-000000000001"
        const val MIKA = "22222222-2222-4222-8222-222222222222"
    }
}

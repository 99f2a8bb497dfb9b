package com.obnetor.xfdm.feature.member

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import app.profile.toMembershipCatalog
import com.obnetor.xfdm.data.repository.payment.DefaultPaymentRecoveryCoordinator
import com.obnetor.xfdm.data.repository.payment.PaymentRecoveryStorage
import com.obnetor.xfdm.domain.usecase.payment.CancelOrderUseCase
import com.obnetor.xfdm.domain.usecase.payment.CreateOrderUseCase
import com.obnetor.xfdm.domain.usecase.payment.GetMembershipExpiryUseCase
import com.obnetor.xfdm.domain.usecase.payment.GetOrderStatusUseCase
import com.obnetor.xfdm.domain.usecase.payment.GetPaymentMethodsUseCase
import com.obnetor.xfdm.domain.usecase.payment.SyncOrderUseCase
import com.obnetor.xfdm.domain.usecase.payment.SyncPaidOrderMembershipUseCase
import com.obnetor.xfdm.domain.usecase.payment.UpdateOrderStateUseCase
import com.obnetor.xfdm.domain.usecase.profile.GetProfileDetailsUseCase
import com.obnetor.xfdm.domain.usecase.profile.ObserveProfilesUseCase
import com.obnetor.xfdm.domain.usecase.profile.SearchProfilesUseCase
import com.obnetor.xfdm.domain.model.profile.ProfileOrderFilter
import com.obnetor.xfdm.domain.model.profile.ProfileOrderStatus
import com.obnetor.xfdm.feature.member.MemberBackend.Companion.await
import com.obnetor.xfdm.feature.member.MemberBackend.Companion.sql
import com.obnetor.xfdm.feature.profile.MembershipSection
import com.obnetor.xfdm.feature.profile.PaymentHost
import com.obnetor.xfdm.feature.profile.PaymentViewModel
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** M1 from the membership section: a chosen plan and method become an order whose pay page the app's opener opens. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MembershipSectionTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val backend = MemberBackend()

    @Before
    @After
    fun cleanUp() {
        sql("delete from orders where user_id = :'u'", "u" to MIKA)
        backend.signOut()
    }

    @Test
    fun choosingAPlanOpensItsPayPageAndTheOrderStaysUnpaid() {
        backend.signIn("mika@xfdm.local", "mika1234")
        val page = runBlocking { backend.profiles.loadProfilePageData() }!!
        val recovery = DefaultPaymentRecoveryCoordinator(backend.payments, PaymentRecoveryStorage(backend.dataStore))
        val viewModel = PaymentViewModel(
            CreateOrderUseCase(backend.payments), UpdateOrderStateUseCase(backend.payments), CancelOrderUseCase(backend.payments),
            GetProfileDetailsUseCase(backend.profiles), GetMembershipExpiryUseCase(backend.payments), GetOrderStatusUseCase(backend.payments),
            GetPaymentMethodsUseCase(backend.payments), SyncOrderUseCase(recovery), SyncPaidOrderMembershipUseCase(recovery, backend.adFree),
            ObserveProfilesUseCase(backend.profiles),
        )
        // hosted as the profile page hosts it: the section hands plan and method to startCheckout, PaymentHost opens the pay URL
        compose.setContent {
            val payment by viewModel.state.collectAsState()
            Column(Modifier.verticalScroll(rememberScrollState())) {
                MembershipSection(
                    page.user, page, page.membershipPlans.toMembershipCatalog(Instant.now()), Instant.now(),
                    payment.checkoutPending, payment.checkoutError, { plan, method -> viewModel.startCheckout(plan.id, method) }, {},
                )
            }
            PaymentHost({}, {}, {}, viewModel = viewModel)
        }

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
        assertEquals("月度会员", order.productName)
        assertEquals("wxpay", order.payMethod)
        // the billing stand-in never pays: the order stays pending and the membership unchanged
        assertEquals(ProfileOrderStatus.Pending, order.status)
        val membership = runBlocking { backend.payments.clearCache() }!!
        assertTrue(!membership.vipIsPermanent)
        assertNull(membership.vipExpiresAt)
    }

    private companion object {
        const val MONTHLY = "5e1f0001-0000-4000-8000-000000000001"
        const val MIKA = "22222222-2222-4222-8222-222222222222"
    }
}

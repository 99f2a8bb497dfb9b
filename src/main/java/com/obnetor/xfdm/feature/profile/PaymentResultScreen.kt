/*
 * Renders the payment outcome page from a PaymentUiState. A fixed header sits above a scrolling
 * column that holds a phase glyph, a title, an explanatory message, an optional order summary and
 * a set of action buttons chosen by phase. The screen keeps no state of its own: every choice is
 * read from state.phase, state.membershipSync, state.order and state.message, and every user
 * action is passed to a caller-supplied lambda. ResultGlyph, phaseTitle, resultMessage and
 * ResultActions each switch on the same PaymentPhase, so a new phase value must be handled in all
 * four exhaustive whens.
 */
package com.obnetor.xfdm.feature.profile

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.payment.CheckoutOrder

import com.obnetor.xfdm.core.ui.component.XfdmButtonDefaults
import com.obnetor.xfdm.core.ui.component.XfdmButton
import com.obnetor.xfdm.core.ui.component.XfdmButtonSize
import com.obnetor.xfdm.core.ui.component.XfdmPageHeader
import com.obnetor.xfdm.domain.model.payment.CheckoutOrderStatus
import com.obnetor.xfdm.domain.model.payment.PaymentSupport

import icons.AppIcons

import theme.AppShapes
import theme.AppTheme
import theme.SpacingTokens

import java.util.Locale

/**
 * System back and the header's back arrow both go to onBack; onContinuePay receives the order's
 * tradeNo first and its pay URL second.
 */
@Composable
fun PaymentResultScreen(
    state: PaymentUiState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onRetrySync: () -> Unit,
    onContinuePay: (String, String) -> Unit,
    onOpenOrders: () -> Unit,
    onOpenMembership: () -> Unit,
    onSubmitFeedback: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val extended = AppTheme.extendedColors
    // Routes the system back gesture through onBack, so leaving this screen takes the same path as
    // the header arrow instead of the default back handling.
    BackHandler(onBack = onBack)

    // Only the top safe-drawing inset is applied here; the bottom of the page relies on the inner
    // column's bottomSpacing padding rather than an inset.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface)
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top))
            .testTag("profile_payment_result"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val spacing = SpacingTokens
        // The header stays outside the scrolling column, so it remains fixed while the result
        // content scrolls beneath it.
        Box(modifier = Modifier.padding(horizontal = spacing.pagePadding())) {
            XfdmPageHeader(title = "支付结果", onBackClick = onBack)
        }

        // weight(1f) gives the scroll area all the height left below the header, and
        // verticalScroll keeps a long message plus up to three stacked buttons reachable on short
        // screens.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = spacing.pagePadding())
                .padding(bottom = spacing.bottomSpacing()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(spacing.sectionSpacing()))
            ResultGlyph(state.phase)
            Text(
                text = phaseTitle(state.phase),
                modifier = Modifier.padding(top = spacing.titleSpacing()),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                color = extended.textPrimary,
            )
            Text(
                text = resultMessage(state),
                modifier = Modifier.padding(
                    start = spacing.titleSpacing(),
                    top = spacing.itemSpacing(),
                    end = spacing.titleSpacing(),
                ),
                style = MaterialTheme.typography.bodyMedium,
                color = extended.text3,
                textAlign = TextAlign.Center,
            )
            // When state.order is null, the summary card and its top padding are skipped entirely.
            state.order?.let { order ->
                OrderSummaryCard(
                    order = order,
                    modifier = Modifier.padding(top = spacing.sectionSpacing()),
                )
            }
            Spacer(Modifier.height(spacing.sectionSpacing()))
            ResultActions(
                state = state,
                onRetry = onRetry,
                onRetrySync = onRetrySync,
                onContinuePay = onContinuePay,
                onOpenOrders = onOpenOrders,
                onOpenMembership = onOpenMembership,
                onSubmitFeedback = onSubmitFeedback,
            )
        }
    }
}

/**
 * Rows appear in a fixed order: plan, duration, amount, trade number. Only the plan and
 * trade-number rows are always present, and the plan row falls back to a default membership label
 * when productName is null.
 */
@Composable
private fun OrderSummaryCard(
    order: CheckoutOrder,
    modifier: Modifier = Modifier,
) {
    val extended = AppTheme.extendedColors
    val spacing = SpacingTokens
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.large)
            .background(extended.brandSubtle4)
            .padding(spacing.pagePadding()),
        verticalArrangement = Arrangement.spacedBy(spacing.itemSpacing()),
    ) {
        SummaryRow(label = "套餐", value = order.productName ?: "会员")
        // The duration row is shown only when durationDays is non-null; toInt truncates, so 30.9
        // days displays as 30.
        order.durationDays?.let { days ->
            SummaryRow(label = "时长", value = "${days.toInt()} 天")
        }
        // Zero or negative amounts hide the row. Shown amounts go through formatAmount, so 19.0
        // displays as ¥19 and 19.9 as ¥19.90.
        if (order.amount > 0.0) {
            SummaryRow(label = "金额", value = "¥${formatAmount(order.amount)}")
        }
        // The trade number is the only monospace value, which keeps long identifiers easy to read
        // character by character.
        SummaryRow(label = "订单号", value = order.tradeNo, monospace = true)
    }
}

/**
 * Puts the label on the left and the value on the right, end-aligned; the value's start padding
 * keeps it from touching the label when both are long.
 */
@Composable
private fun SummaryRow(
    label: String,
    value: String,
    monospace: Boolean = false,
) {
    val extended = AppTheme.extendedColors
    val spacing = SpacingTokens
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodySmall,
            color = extended.text4,
        )
        Text(
            text = value,
            modifier = Modifier.padding(start = spacing.titleSpacing()),
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.Medium,
            fontFamily = if (monospace) FontFamily.Monospace else null,
            color = extended.textPrimary,
            textAlign = TextAlign.End,
        )
    }
}

/**
 * Chooses buttons from phase, and for Paid also from membershipSync. In every branch the first
 * button uses the primary shape and the ones after it use the tonal shape, separated by
 * itemSpacing.
 */
@Composable
private fun ResultActions(
    state: PaymentUiState,
    onRetry: () -> Unit,
    onRetrySync: () -> Unit,
    onContinuePay: (String, String) -> Unit,
    onOpenOrders: () -> Unit,
    onOpenMembership: () -> Unit,
    onSubmitFeedback: () -> Unit,
) {
    val buttons = XfdmButtonDefaults
    val spacing = SpacingTokens
    when (state.phase) {
        // RetryableFailure offers a sync retry before the orders button. SessionUnavailable and
        // all other sync states show the membership and orders buttons; those two branches differ
        // only in that the else branch tags the membership button for tests.
        PaymentPhase.Paid -> when (state.membershipSync) {
            MembershipSyncUiState.RetryableFailure -> {
                XfdmButton(
                    text = "重试同步",
                    onClick = onRetrySync,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("profile_payment_sync_retry"),
                    size = XfdmButtonSize.Large,
                    colors = buttons.primary(),
                )
                Spacer(Modifier.height(spacing.itemSpacing()))
                XfdmButton(
                    text = "查看订单",
                    onClick = onOpenOrders,
                    modifier = Modifier.fillMaxWidth(),
                    size = XfdmButtonSize.Large,
                    colors = buttons.tonal(),
                )
            }
            MembershipSyncUiState.SessionUnavailable -> {
                XfdmButton(
                    text = "返回会员中心",
                    onClick = onOpenMembership,
                    modifier = Modifier.fillMaxWidth(),
                    size = XfdmButtonSize.Large,
                    colors = buttons.primary(),
                )
                Spacer(Modifier.height(spacing.itemSpacing()))
                XfdmButton(
                    text = "查看订单",
                    onClick = onOpenOrders,
                    modifier = Modifier.fillMaxWidth(),
                    size = XfdmButtonSize.Large,
                    colors = buttons.tonal(),
                )
            }
            else -> {
                XfdmButton(
                    text = "返回会员中心",
                    onClick = onOpenMembership,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("profile_payment_membership"),
                    size = XfdmButtonSize.Large,
                    colors = buttons.primary(),
                )
                Spacer(Modifier.height(spacing.itemSpacing()))
                XfdmButton(
                    text = "查看订单",
                    onClick = onOpenOrders,
                    modifier = Modifier.fillMaxWidth(),
                    size = XfdmButtonSize.Large,
                    colors = buttons.tonal(),
                )
            }
        }

        // Pending and Error both start with a re-query button wired to onRetry. The second button
        // depends on whether the order can still be paid.
        PaymentPhase.Pending,
        PaymentPhase.Error,
        -> {
            XfdmButton(
                text = "重新查询",
                onClick = onRetry,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("profile_payment_retry"),
                size = XfdmButtonSize.Large,
                colors = buttons.primary(),
            )
            Spacer(Modifier.height(spacing.itemSpacing()))
            // order and payUrl are copied into local vals so the null checks below smart-cast
            // them, letting the click lambda use order.tradeNo and payUrl as non-null values.
            val order = state.order
            val payUrl = order?.payUrl
            // All three must hold for "continue paying": the status is Pending, which also proves
            // order is non-null, payUrl exists, and isHttpUrl accepts it. If any check fails, the
            // view-orders button is shown instead.
            if (order?.status == CheckoutOrderStatus.Pending &&
                payUrl != null &&
                PaymentSupport.isHttpUrl(payUrl)
            ) {
                XfdmButton(
                    text = "继续支付",
                    onClick = {
                        onContinuePay(order.tradeNo, payUrl)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("profile_payment_continue"),
                    size = XfdmButtonSize.Large,
                    colors = buttons.tonal(),
                )
            } else {
                XfdmButton(
                    text = "查看订单",
                    onClick = onOpenOrders,
                    modifier = Modifier.fillMaxWidth(),
                    size = XfdmButtonSize.Large,
                    colors = buttons.tonal(),
                )
            }
            // The feedback button is added only for Error, not for Pending, so Error shows three
            // buttons and Pending shows two.
            if (state.phase == PaymentPhase.Error) {
                Spacer(Modifier.height(spacing.itemSpacing()))
                XfdmButton(
                    text = "遇到问题？提交反馈",
                    onClick = onSubmitFeedback,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("profile_payment_feedback"),
                    size = XfdmButtonSize.Large,
                    colors = buttons.tonal(),
                )
            }
        }

        // Failed and Missing offer no retry, only a way back to membership and a feedback entry.
        PaymentPhase.Failed,
        PaymentPhase.Missing,
        -> {
            XfdmButton(
                text = "返回会员中心",
                onClick = onOpenMembership,
                modifier = Modifier.fillMaxWidth(),
                size = XfdmButtonSize.Large,
                colors = buttons.primary(),
            )
            Spacer(Modifier.height(spacing.itemSpacing()))
            XfdmButton(
                text = "遇到问题？提交反馈",
                onClick = onSubmitFeedback,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("profile_payment_feedback"),
                size = XfdmButtonSize.Large,
                colors = buttons.tonal(),
            )
        }

        // Hidden and Loading render no buttons, so the page shows only the glyph and text until a
        // result arrives.
        PaymentPhase.Hidden,
        PaymentPhase.Loading,
        -> Unit
    }
}

/**
 * Picks icon, container colour and tint per phase through a destructured Triple, then draws them
 * in a 72dp circle.
 */
@Composable
private fun ResultGlyph(phase: PaymentPhase) {
    val extended = AppTheme.extendedColors
    val (icon, container, tint) = when (phase) {
        PaymentPhase.Paid -> Triple(
            AppIcons.CheckCircle(),
            extended.brandSubtle4,
            MaterialTheme.colorScheme.primary,
        )

        // Loading has no icon because a progress spinner is drawn in its place below.
        PaymentPhase.Loading -> Triple(
            null,
            extended.brandSubtle4,
            MaterialTheme.colorScheme.primary,
        )

        PaymentPhase.Pending -> Triple(
            AppIcons.Hourglass(),
            extended.brandSubtle4,
            MaterialTheme.colorScheme.primary,
        )

        // The three unsuccessful phases share the error icon and the error colour pair.
        PaymentPhase.Failed,
        PaymentPhase.Error,
        PaymentPhase.Missing,
        -> Triple(
            AppIcons.ErrorCircle(),
            MaterialTheme.colorScheme.errorContainer,
            MaterialTheme.colorScheme.error,
        )

        // Hidden reuses the hourglass but tints it with the muted text3 colour instead of primary.
        PaymentPhase.Hidden -> Triple(
            AppIcons.Hourglass(),
            extended.brandSubtle4,
            extended.text3,
        )
    }
    Box(
        modifier = Modifier
            .size(72.dp)
            .clip(AppShapes.circle)
            .background(container),
        contentAlignment = Alignment.Center,
    ) {
        // Loading is checked before the icon, so the spinner always wins for that phase; the icon
        // null check only matters for Loading, since every other branch supplies an icon.
        if (phase == PaymentPhase.Loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                strokeWidth = 3.dp,
                color = tint,
            )
        } else if (icon != null) {
            // The icon is decorative (no content description) because the title text below already
            // names the phase.
            Icon(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = tint,
            )
        }
    }
}

/**
 * Hidden and Loading share the same "confirming payment" title, so a hidden state still reads as
 * in progress.
 */
private fun phaseTitle(phase: PaymentPhase): String = when (phase) {
    PaymentPhase.Hidden,
    PaymentPhase.Loading,
    -> "正在确认支付"

    PaymentPhase.Paid -> "支付成功"
    PaymentPhase.Pending -> "等待支付确认"
    PaymentPhase.Failed -> "支付未完成"
    PaymentPhase.Error -> "查询失败"
    PaymentPhase.Missing -> "没有找到订单"
}

/**
 * For Paid, the text comes from a nested exhaustive when over the five sync states; Synced then
 * picks a note for permanent members, telling them no days were added, or a plain validity-updated
 * message. Every other phase shows state.message.
 */
private fun resultMessage(state: PaymentUiState): String = when (state.phase) {
    PaymentPhase.Paid -> when (state.membershipSync) {
        MembershipSyncUiState.RetryableFailure -> "支付已到账，会员状态暂未同步，请稍后重试。"
        MembershipSyncUiState.SessionUnavailable -> "支付已到账。请登录原支付账号后查看会员状态。"
        MembershipSyncUiState.Syncing -> "支付已到账，正在同步会员状态…"
        MembershipSyncUiState.Synced ->
            if (state.vipIsPermanent) {
                "支付已完成。你已是永久会员，本次购买不会额外增加天数。"
            } else {
                "支付成功，会员有效期已更新。"
            }
        MembershipSyncUiState.NotRequired -> "支付成功。"
    }

    else -> state.message.orEmpty().ifBlank {
        // A null or blank message falls back to a waiting text only for Loading; other phases get
        // an empty string, but the Text and its padding are still laid out.
        if (state.phase == PaymentPhase.Loading) "正在确认支付结果，请稍候…" else ""
    }
}

/**
 * Whole values drop the decimals and others use two places, with Locale.US so the separator is
 * always a dot whatever the device locale. For example, 25.0 gives "25", 25.5 gives "25.50", and
 * 9.999 rounds to "10.00".
 */
internal fun formatAmount(value: Double): String =
    if (value == value.toLong().toDouble()) {
        value.toLong().toString()
    } else {
        String.format(Locale.US, "%.2f", value)
    }

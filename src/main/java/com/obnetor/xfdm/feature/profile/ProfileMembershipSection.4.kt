package com.obnetor.xfdm.feature.profile

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obnetor.xfdm.core.ui.component.XfdmButtonDefaults
import com.obnetor.xfdm.core.ui.component.XfdmButton
import com.obnetor.xfdm.core.ui.component.XfdmButtonSize
import app.profile.ProfileMembershipPlan
import theme.AppTheme
import theme.SpacingTokens

// Checkout bar of the membership section: price total, animated price text and the pay button.
@Composable
internal fun MembershipPayBar(
    plan: ProfileMembershipPlan?,
    isRenewal: Boolean,
    isOnline: Boolean,
    isCreatingOrder: Boolean,
    onPayClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val extendedColors = AppTheme.extendedColors
    val totalColor = totalTextColor()
    val spacing = SpacingTokens
    // The surface colour at 0.94 alpha lets content behind the bar show through slightly.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.94f))
            .testTag("profile_membership_pay_bar"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        HorizontalDivider(
            thickness = 1.dp,
            color = extendedColors.strokeSub
        )
        // Only this row takes the bottom safe-drawing inset. The outer background and divider
        // still reach the screen edge, while the price and button stay above the system bar.
        Row(
            modifier = Modifier
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom))
                .padding(horizontal = spacing.sm, vertical = spacing.xs),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(spacing.sm)
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    verticalAlignment = Alignment.Bottom,
                    horizontalArrangement = Arrangement.spacedBy(spacing.md)
                ) {
                    Text(
                        text = "合计 ¥",
                        color = totalColor,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // With no plan selected, the total is 0.0. The transition runs only when the
                    // price value changes. Switching between plans with equal prices does not
                    // animate.
                    AnimatedContent(
                        targetState = plan?.price ?: 0.0,
                        transitionSpec = { membershipTotalTransition() },
                        label = "membership-total-price"
                    ) { price ->
                        MembershipTotalText(
                            color = totalColor,
                            price = price
                        )
                    }
                }
                // Branch order decides the hint. A missing plan wins over everything. While
                // offline, an order in progress shows its own message before the generic offline
                // one. A permanent plan wins over the renewal wording. When online,
                // isCreatingOrder does not change the hint.
                val hint = when {
                    plan == null -> "请选择可用套餐"
                    !isOnline && isCreatingOrder -> "正在创建订单…"
                    !isOnline -> "联网后即可支付"
                    plan.isPermanent -> "支付完成后升级为永久会员"
                    isRenewal -> "支付完成后会员时长将顺延"
                    else -> "支付完成后立即开通会员"
                }
                Text(
                    text = hint,
                    modifier = Modifier.padding(top = spacing.md),
                    color = extendedColors.text2,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            XfdmButton(
                text = when {
                    isCreatingOrder -> "创建中"
                    plan?.isPermanent == true -> "立即开通"
                    isRenewal -> "立即续费"
                    else -> "立即开通"
                },
                onClick = onPayClick,
                modifier = Modifier
                    .width(130.dp)
                    .testTag("profile_membership_pay_cta"),
                size = XfdmButtonSize.Large,
                colors = XfdmButtonDefaults.primary(),
                enabled = isOnline && plan != null
            )
        }
    }
}

/**
 * Both fades start together. The old number fades out in 150 ms, before the new one finishes its
 * 220 ms fade-in, which limits overlap of the two numbers.
 */
private fun membershipTotalTransition(): ContentTransform =
    fadeIn(tween(220)) togetherWith fadeOut(tween(150))

@Composable
private fun MembershipTotalText(
    color: Color,
    price: Double
) {
    Text(
        text = ProfileShared.formatNumber(price),
        modifier = Modifier.testTag("profile_membership_total"),
        color = color,
        fontSize = 28.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Serif,
        lineHeight = 30.sp
    )
}

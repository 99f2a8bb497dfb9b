package com.obnetor.xfdm.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.profile.ProfileMembershipPlan
import com.obnetor.xfdm.domain.model.payment.PayMethod
import com.obnetor.xfdm.core.ui.component.ButtonDefaults2
import com.obnetor.xfdm.core.ui.component.XfdmButton
import com.obnetor.xfdm.core.ui.component.XfdmButtonSize
import com.obnetor.xfdm.core.ui.component.debouncedClickableNoIndication
import theme.AppShapes2
import theme.ExtendedColors
import theme.SpacingTokens

// Body of the membership checkout sheet: the plan header with its price,
// the payment method options, the optional message and the confirm button.
@Composable
fun MembershipCheckoutSheet(
    plan: ProfileMembershipPlan,
    isRenewal: Boolean,
    selectedPayMethod: PayMethod,
    isSubmitting: Boolean,
    errorCode: String?,
    onPayMethodSelected: (PayMethod) -> Unit,
    onConfirmPay: () -> Unit,
) {
    val colors = LocalExtendedColors.current
    val spacing = SpacingTokens

    // Sections are separated by sectionSpacing. The confirm button adds another sectionSpacing of
    // top padding, so its gap is twice the others.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("profile_checkout_sheet"),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(spacing.sectionSpacing),
    ) {
        // Selected plan summary
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(MaterialTheme.shapes.large)
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.10f))
                .padding(horizontal = spacing.contentPadding, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Weight 1 gives the name column all width the price does not need, so the price stays
            // pinned to the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = plan.name,
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = when {
                        // isPermanent is checked first, so a permanent plan shows the lifetime
                        // label even when durationDays is set. A plan that is neither permanent
                        // nor has durationDays falls back to the generic label.
                        plan.isPermanent -> "一次买断 · 终身有效"
                        plan.durationDays != null -> "${plan.durationDays} 天会员时长"
                        else -> "会员套餐"
                    },
                    color = colors.text2,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(top = spacing.labelSpacing),
                )
            }
            // Bottom alignment keeps the smaller 13sp currency sign level with the bottom of the
            // 26sp price rather than centred against it.
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
                Text(
                    text = "¥",
                    color = Color(ExtendedColors.BrandHighlight),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Serif,
                )
                // Uses the same formatNumber call as the confirm button, so the header and the
                // button always show the same price text.
                Text(
                    text = ProfileShared.formatNumber(plan.price),
                    color = Color(ExtendedColors.BrandHighlight),
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Serif,
                    lineHeight = 28.sp,
                )
            }
        }

        // Payment method rows
        PayMethod.entries.forEach { method ->
            val selected = method == selectedPayMethod
            // Rows stop reacting to taps while submitting, so the method cannot change mid-order.
            // Every method other than Alipay gets the wxpay test tag and the green mark.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(AppShapes2.optionShape)
                    .background(
                        if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.10f) else Color.Transparent,
                    )
                    .testTag(if (method == PayMethod.Alipay) "profile_checkout_alipay" else "profile_checkout_wxpay")
                    .debouncedClickableNoIndication(
                        enabled = !isSubmitting,
                        onClick = { onPayMethodSelected(method) },
                    )
                    .padding(horizontal = 10.dp, vertical = 13.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Brand mark
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (method == PayMethod.Alipay) Color(0xFF1677FF) else Color(0xFF07C160)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = if (method == PayMethod.Alipay) "支" else "微",
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Column(modifier = Modifier.weight(1f)) {
                    // The selected method is marked three ways: row tint, highlighted semibold
                    // label and filled radio dot.
                    Text(
                        text = method.displayLabel,
                        color = if (selected) Color(ExtendedColors.BrandHighlight) else colors.textPrimary,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                    )
                    Text(
                        text = method.hint,
                        color = colors.text2,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                Box(
                    modifier = Modifier
                        .size(20.dp)
                        .clip(CircleShape)
                        .border(
                            width = 2.dp,
                            color = if (selected) MaterialTheme.colorScheme.primary else colors.stroke,
                            shape = CircleShape,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The inner 10dp dot is drawn only for the selected method; unselected rows
                    // show just the stroke ring.
                    if (selected) {
                        Box(
                            modifier = Modifier
                                .size(10.dp)
                                .clip(CircleShape)
                                .background(MaterialTheme.colorScheme.primary),
                        )
                    }
                }
            }
        }

        // Error line
        if (!errorCode.isNullOrBlank()) {
            // isNullOrBlank above rules out null here. The code is shown as given, with no mapping
            // to a message. A null or blank code hides the line entirely.
            Text(
                text = errorCode!!,
                color = colors.danger,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Confirm button
        XfdmButton(
            text = when {
                // While submitting, the label drops the price and the button is disabled, so
                // confirm cannot fire again until isSubmitting clears. The renewal wording is used
                // only when isRenewal is true and the plan is not permanent. A permanent plan
                // always reads as a new purchase.
                isSubmitting -> "正在创建订单…"
                else -> "${if (isRenewal && !plan.isPermanent) "立即续费" else "立即开通"} ¥${ProfileShared.formatNumber(plan.price)}"
            },
            onClick = onConfirmPay,
            modifier = Modifier
                .padding(top = spacing.sectionSpacing)
                .fillMaxWidth()
                .testTag("profile_checkout_confirm"),
            size = XfdmButtonSize.Large,
            colors = ButtonDefaults2.primary(),
            enabled = !isSubmitting,
        )
    }
}

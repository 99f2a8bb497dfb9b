package com.obnetor.xfdm.feature.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.profile.MembershipCatalog
import icons.AppIcons
import theme.AppTheme
import theme.SpacingTokens
import theme.emphasisDark
import theme.emphasisLight
import java.time.Duration
import java.time.Instant
import java.util.Locale

internal val accentColor = Color(0xFFE9C883)
internal val highlightColor = Color(0xFF2B2231)
internal val membershipGradientColors = listOf(
    Color(0xFF2B2231),
    Color(0xFF171219)
)

private data class BenefitItem(val icon: ImageVector, val title: String, val desc: String)

private val benefitItems = listOf(
    BenefitItem(AppIcons.vipBadge(), "专属标识", "评论区与资料页展示 VIP 徽章"),
    BenefitItem(AppIcons.supporterIcon(), "支持者身份", "你的支持让稀饭走得更远"),
    BenefitItem(AppIcons.feedbackIcon(), "优先反馈", "反馈与建议优先处理")
)

@Composable
fun MembershipBenefitsSection(isPermanent: Boolean) {
    Column {
        MembershipSectionHead(
            title = "会员权益",
            subtitle = if (isPermanent) "已永久生效" else "开通后即刻生效"
        )
        membershipCoreBenefitCard(isPermanent)
        Row(
            modifier = Modifier
                .padding(top = 10.dp)
                .height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            benefitItems.forEach { item ->
                MembershipSupporterCard(
                    item = item,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                )
            }
        }
    }
}

/**
 * 跟随当前主题明暗切换品牌强调色
 */
@Composable
private fun membershipBrandEmphasis(): Color {
    return if (AppTheme.isDarkTheme()) emphasisDark else emphasisLight
}

private fun formatDailyPrice(price: Double, days: Int): String {
    // A zero or negative day count would divide by zero, so a generic label replaces the per-day
    // price.
    if (days <= 0) return "会员套餐"
    // Locale.US keeps a dot as the decimal separator on any device locale, e.g. 30.0 over 30 days
    // gives "¥1.00 / 天".
    val perDay = String.format(Locale.US, "%.2f", price / days)
    return "¥$perDay / 天"
}

private fun formatCountdown(end: Instant, now: Instant): String {
    // A remaining time that is already negative (end has passed) is clamped to zero, so the
    // countdown shows 00:00:00 instead of negative values.
    val totalSeconds = Duration.between(now, end).seconds.coerceAtLeast(0L)
    // With at least one day left, only days and hours show, e.g. 90061 s gives "1天1小时". Below a
    // day it shows HH:MM:SS, e.g. 3661 s gives "01:01:01".
    val days = totalSeconds / 86400
    val hours = (totalSeconds % 86400) / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    return if (days > 0) {
        "${days}天${hours}小时"
    } else {
        String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
    }
}

private fun formatRemainingLabel(end: Instant, now: Instant): String {
    val totalSeconds = Duration.between(now, end).seconds.coerceAtLeast(0L)
    val days = totalSeconds / 86400
    // A space is added only before the clock form, giving "剩 01:01:01" versus "剩1天1小时".
    return if (days > 0) "剩${formatCountdown(end, now)}" else "剩 ${formatCountdown(end, now)}"
}

@Composable
internal fun MembershipCatalogBlocks(
    catalog: MembershipCatalog,
    now: Instant,
    subtitle: String,
    selectedPlanId: String?,
    onPlanSelected: (String) -> Unit
) {
    // An empty catalog shows only the empty state, without the section head.
    if (catalog.isEmpty) {
        emptyState("暂无可用会员套餐")
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(SpacingTokens.small())) {
        MembershipSectionHead(title = "选择套餐", subtitle = subtitle)
        if (catalog.promotions.isNotEmpty()) {
            // Promotions without an end time are skipped. latestEnd is null when none has one.
            val latestEnd = catalog.promotions.mapNotNull { it.promotionEndAt }.maxOrNull()
            Column(
                modifier = Modifier.testTag("profile_membership_section_promo"),
                verticalArrangement = Arrangement.spacedBy(SpacingTokens.medium())
            ) {
                MembershipPromotionNotice(latestEndAt = latestEnd, now = now)
                catalog.promotions.forEach { plan ->
                    membershipFeatureCard(
                        plan = plan,
                        now = now,
                        selected = plan.id == selectedPlanId,
                        onClick = { onPlanSelected(plan.id) }
                    )
                }
            }
        }
        if (catalog.permanents.isNotEmpty()) {
            Column(
                modifier = Modifier.testTag("profile_membership_section_permanent"),
                verticalArrangement = Arrangement.spacedBy(SpacingTokens.medium())
            ) {
                catalog.permanents.forEach { plan ->
                    membershipFeatureCard(
                        plan = plan,
                        now = now,
                        selected = plan.id == selectedPlanId,
                        onClick = { onPlanSelected(plan.id) }
                    )
                }
            }
        }
        if (catalog.subscriptions.isNotEmpty()) {
            Column(modifier = Modifier.testTag("profile_membership_section_subscription")) {
                MembershipPlanGrid(
                    plans = catalog.subscriptions,
                    now = now,
                    selectedPlanId = selectedPlanId,
                    onPlanSelected = onPlanSelected
                )
            }
        }
    }
}

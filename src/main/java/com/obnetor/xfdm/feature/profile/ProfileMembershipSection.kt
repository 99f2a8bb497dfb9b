/*
 * Builds the membership parts of the profile screen in Compose: a benefits block, a plan catalog
 * split into promotion, permanent and subscription groups, a VIP badge, a state-driven info card
 * and a bottom checkout bar. Plan selection is hoisted: the catalog marks the plan whose id equals
 * selectedPlanId and reports taps through onPlanSelected, while the checkout bar learns the chosen
 * plan only through its plan parameter. Time-dependent text is derived from a caller-supplied now
 * Instant rather than read from the clock here, so it changes only when the caller recomposes with
 * a newer value. File-level helpers turn prices and instants into the display strings.
 */
package com.obnetor.xfdm.feature.profile

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.profile.MembershipCatalog
import app.profile.ProfileMembership
import app.profile.ProfileMembershipPlan
import com.obnetor.xfdm.core.ui.component.XfdmButton
import com.obnetor.xfdm.core.ui.component.XfdmButtonDefaults
import com.obnetor.xfdm.core.ui.component.XfdmButtonSize
import com.obnetor.xfdm.domain.model.profile.ProfileMembershipState
import icons.AppIcons
import java.time.Duration
import java.time.Instant
import java.util.Locale
import kotlin.collections.listOf
import theme.AppShapes2
import theme.AppTheme
import theme.ExtendedColors
import theme.SpacingTokens
import theme.emphasisDark
import theme.emphasisLight

internal val accentColor = Color(0xFFE9C883)
internal val highlightColor = Color(0xFF2B2231)
/**
 * Holds the same two colors, in the same order, as MembershipDarkColors further down.
 */
internal val membershipGradientColors = listOf(
    Color(0xFF2B2231),
    Color(0xFF171219)
)

/**
 * One supporter card's content: an icon plus a short title and a one-line description.
 */
internal data class BenefitItem(val icon: ImageVector, val title: String, val desc: String)

/**
 * List order sets the left-to-right order of the cards in MembershipBenefitsSection, and the entry
 * count sets how many equal-width columns share that row.
 */
internal val benefitItems = listOf(
    BenefitItem(AppIcons.vipBadge(), "专属标识", "评论区与资料页展示 VIP 徽章"),
    BenefitItem(AppIcons.supporterIcon(), "支持者身份", "你的支持让稀饭走得更远"),
    BenefitItem(AppIcons.feedbackIcon(), "优先反馈", "反馈与建议优先处理")
)

/**
 * isPermanent changes only the header subtitle here and is forwarded unchanged to the core benefit
 * card.
 */
@Composable
fun MembershipBenefitsSection(isPermanent: Boolean) {
    Column {
        MembershipSectionHead(
            title = "会员权益",
            subtitle = if (isPermanent) "已永久生效" else "开通后即刻生效"
        )
        MembershipCoreBenefitCard(isPermanent)
        // IntrinsicSize.Min, together with fillMaxHeight on every child, makes each card as tall
        // as the tallest card's minimum height, so cards with shorter descriptions still line up
        // at the bottom.
        Row(
            modifier = Modifier
                .padding(top = 10.dp)
                .height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) on each card splits the row width equally, less the 10dp gaps between
            // them.
            benefitItems.forEach { item ->
                MembershipSupporterCard(
                    benefit = item,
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
internal fun membershipBrandEmphasis(): Color {
    return if (AppTheme.isDarkTheme()) emphasisDark else emphasisLight
}

/**
 * Divides the total price by the number of days and rounds to two decimals. Locale.US forces a dot
 * as decimal separator whatever the device locale. Example: 25.0 over 30 days gives 0.8333…, shown
 * as "¥0.83 / 天".
 */
internal fun formatDailyPrice(price: Double, days: Int): String {
    // Zero or negative days return a generic label; otherwise the Double division would yield
    // Infinity or NaN instead of a price.
    if (days <= 0) return "会员套餐"
    val perDay = String.format(Locale.US, "%.2f", price / days)
    return "¥$perDay / 天"
}

/**
 * Remaining time from now until end, in whole seconds. Once a day or more remains, only days and
 * hours are shown; below a day it switches to a zero-padded clock. Example: 90061 s gives 1 day, 1
 * hour, so "1天1小时"; 3725 s gives "01:02:05".
 */
internal fun formatCountdown(end: Instant, now: Instant): String {
    // Durations where end is already past are clamped to zero, so an expired end shows "00:00:00"
    // rather than negative parts.
    val totalSeconds = Duration.between(now, end).seconds.coerceAtLeast(0L)
    val days = totalSeconds / 86400
    val hours = (totalSeconds % 86400) / 3600
    // Taking the remainder modulo 3600 drops whole hours, which already drops whole days, so
    // minutes stay in 0..59.
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    return if (days > 0) {
        "${days}天${hours}小时"
    } else {
        String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
    }
}

/**
 * Prefixes the countdown with "剩". The day count is recomputed only to choose spacing: the day
 * form is joined directly ("剩1天1小时"), while the clock form gets a space ("剩 01:02:05").
 */
internal fun formatRemainingLabel(end: Instant, now: Instant): String {
    val totalSeconds = Duration.between(now, end).seconds.coerceAtLeast(0L)
    val days = totalSeconds / 86400
    return if (days > 0) "剩${formatCountdown(end, now)}" else "剩 ${formatCountdown(end, now)}"
}

/**
 * Lays out every non-empty plan group under one header, always in the order promotions,
 * permanents, subscriptions; a group with no plans is skipped together with its test tag.
 */
@Composable
internal fun MembershipCatalogBlocks(
    catalog: MembershipCatalog,
    now: Instant,
    subtitle: String,
    selectedPlanId: String?,
    onPlanSelected: (String) -> Unit
) {
    // An empty catalog replaces the whole block, header included, with an empty-state message and
    // returns early.
    if (catalog.isEmpty()) {
        EmptyState("暂无可用会员套餐")
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(SpacingTokens.small())) {
        MembershipSectionHead(title = "选择套餐", subtitle = subtitle)
        if (catalog.promotions.isNotEmpty()) {
            // The latest non-null promotion end across all promotional plans drives the single
            // notice above them; when no plan has an end time this is null.
            val latestEnd = catalog.promotions.mapNotNull { it.promotionEndAt }.maxOrNull()
            Column(
                modifier = Modifier.testTag("profile_membership_section_promo"),
                verticalArrangement = Arrangement.spacedBy(SpacingTokens.medium())
            ) {
                MembershipPromotionNotice(endsAt = latestEnd, referenceTime = now)
                // A card counts as selected when its id equals selectedPlanId, so a null selection
                // highlights none; each tap reports that plan's id.
                catalog.promotions.forEach { plan ->
                    MembershipFeatureCard(
                        plan = plan,
                        now = now,
                        isSelected = plan.id == selectedPlanId,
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
                // Permanent plans use the same feature card and selection rule as promotions, just
                // in their own tagged column.
                catalog.permanents.forEach { plan ->
                    MembershipFeatureCard(
                        plan = plan,
                        now = now,
                        isSelected = plan.id == selectedPlanId,
                        onClick = { onPlanSelected(plan.id) }
                    )
                }
            }
        }
        if (catalog.subscriptions.isNotEmpty()) {
            Column(modifier = Modifier.testTag("profile_membership_section_subscription")) {
                // Subscriptions go to a grid that receives onPlanSelected directly, and the
                // current time is passed in as confirmedAt.
                MembershipPlanGrid(
                    plans = catalog.subscriptions,
                    confirmedAt = now,
                    selectedPlanId = selectedPlanId,
                    onPlanClick = onPlanSelected
                )
            }
        }
    }
}

// Gradient VIP badge shown inside the membership hero.
@Composable
internal fun AnimatedVisibilityScope.MembershipBadgeContent(
    colors: ExtendedColors,
    membershipAccent: Color,
    membership: ProfileMembership
) {
    // Clipping before the background keeps the gradient inside the badge shape; the padding then
    // insets the icon and label from that edge.
    Row(
        modifier = Modifier
            .clip(AppShapes2.shapes.shape())
            .background(
                brush = Brush.linearGradient(listOf(colors.vip1, colors.vip2))
            )
            .padding(horizontal = SpacingTokens.horizontalInset(), vertical = SpacingTokens.verticalInset()),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing())
    ) {
        Icon(
            painter = painterResource(AppIcons.icons.vipBadgeIcon()),
            contentDescription = null,
            modifier = Modifier.size(11.dp),
            tint = membershipAccent
        )
        // Only the Lifetime state gets the permanent label; every other state reads plain "VIP".
        Text(
            text = if (membership.state == ProfileMembershipState.Lifetime) "永久VIP" else "VIP",
            color = membershipAccent,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

// Two dark colors used together by the membership section.
@JvmField
val MembershipDarkColors = listOf(Color(0xFF2B2231), Color(0xFF171219))

// Hero card presenting the membership state together with its remaining days
// or expiry details.
@Composable
internal fun MembershipHeroInfoCard(
    membership: ProfileMembership,
    contentColor: Color,
) {
    val extended = AppTheme.colors
    val spacing = SpacingTokens
    val typography = MaterialTheme.typography

    // Fill and border are the passed contentColor at 8% and 14% alpha, so the card tints itself to
    // whatever color the hero supplies. Clipping first makes the fill follow the large shape that
    // the border also uses.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 18.dp)
            .clip(MaterialTheme.shapes.large)
            .background(contentColor.copy(alpha = 0.08f))
            .border(
                width = 1.dp,
                color = contentColor.copy(alpha = 0.14f),
                shape = MaterialTheme.shapes.large,
            )
            .padding(horizontal = spacing.screenHorizontal(), vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each membership state gets its own content: remaining days and expiry for Active, a
        // permanent-status message for Lifetime, and a support invitation for None.
        when (membership.state) {
            ProfileMembershipState.Active -> {
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.Top,
                ) {
                    // A null remaining-day count shows a dash instead of a number.
                    val remainingDays = membership.remainingDays?.toString() ?: "—"
                    Row(
                        verticalAlignment = Alignment.Bottom,
                        horizontalArrangement = Arrangement.spacedBy(spacing.tight()),
                    ) {
                        Text(
                            text = remainingDays,
                            color = contentColor,
                            style = typography.displaySmall,
                            fontWeight = FontWeight.ExtraBold,
                        )
                        // The row aligns to the bottom, and this bottom padding lifts the small
                        // unit label off the baseline of the large number.
                        Text(
                            text = "天",
                            color = contentColor.copy(alpha = 0.7f),
                            style = typography.labelMedium,
                            modifier = Modifier.padding(bottom = spacing.tight()),
                        )
                    }
                    Text(
                        text = "剩余天数",
                        color = contentColor.copy(alpha = 0.6f),
                        style = typography.labelSmall,
                        modifier = Modifier.padding(top = spacing.tight()),
                    )
                }

                // A thin vertical rule, tinted like the card border, separates the day count from
                // the expiry column.
                Box(
                    modifier = Modifier
                        .width(1.dp)
                        .height(36.dp)
                        .background(contentColor.copy(alpha = 0.14f)),
                )

                // Weights 1 and 1.4 split the width left after the divider and gaps about 42% to
                // 58%, giving the expiry text the wider column.
                Column(
                    modifier = Modifier.weight(1.4f),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.Top,
                ) {
                    // With an expiry instant the line reads "有效期至" plus the formatted time;
                    // without one it falls back to a generic "membership valid" text.
                    val expiry = membership.expiresAt
                        ?.let { "有效期至 ${it.formatInstant()}" }
                        ?: "会员有效"
                    Text(
                        text = expiry,
                        color = contentColor,
                        style = typography.labelLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = "续费自动叠加时长",
                        color = contentColor.copy(alpha = 0.6f),
                        style = typography.labelSmall,
                        modifier = Modifier.padding(top = spacing.tight()),
                    )
                }
            }

            // Lifetime uses the same icon as None but at 24dp rather than 22dp.
            ProfileMembershipState.Lifetime -> {
                Icon(
                    painter = painterResource(AppIcons.Xingji.icon()),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = extended.textSub,
                )
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.Top,
                ) {
                    Text(
                        text = "已解锁永久会员身份",
                        color = contentColor,
                        style = typography.labelLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = "无需续费，感谢一路追番的陪伴",
                        color = contentColor.copy(alpha = 0.6f),
                        style = typography.labelSmall,
                        modifier = Modifier.padding(top = spacing.textGap()),
                    )
                }
            }

            ProfileMembershipState.None -> {
                Icon(
                    painter = painterResource(AppIcons.Xingji.icon()),
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = extended.textSub,
                )
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.Top,
                ) {
                    Text(
                        text = "成为稀饭的支持者",
                        color = contentColor,
                        style = typography.labelLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = "会员收入直接用于服务器与带宽",
                        color = contentColor.copy(alpha = 0.6f),
                        style = typography.labelSmall,
                        modifier = Modifier.padding(top = spacing.textGap()),
                    )
                }
            }
        }
    }
}

// Checkout bar of the membership section: price total, animated price text and the pay button.
@Composable
internal fun MembershipPurchaseBar(
    plan: ProfileMembershipPlan?,
    isRenewal: Boolean,
    isOnline: Boolean,
    isCreatingOrder: Boolean,
    onPayClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The total and its label share the theme-dependent brand emphasis color from
    // membershipBrandEmphasis.
    val extendedColors = AppTheme.extendedColors
    val totalColor = membershipBrandEmphasis()
    val spacing = SpacingTokens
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
        // The bottom safe-drawing inset is padded on the inner row, not the column, so the
        // column's translucent background still extends behind the system bar area while the
        // content stays above it.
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
                    // A null plan animates to a total of 0.0. Any price change cross-fades the old
                    // number into the new one.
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
                // Branches are checked in order, so the first match wins. Example: with a plan,
                // offline and isCreatingOrder true, the second branch gives "正在创建订单…" before the
                // plain offline hint. A permanent plan takes precedence over isRenewal.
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
            // The label checks isCreatingOrder first, then a permanent plan, which reads "立即开通"
            // even when isRenewal is true. The button is enabled only when online and a plan is
            // selected.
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
 * The incoming price fades in over 220 ms while the outgoing one fades out over 150 ms, both
 * starting together.
 */
private fun membershipTotalTransition(): ContentTransform =
    fadeIn(tween(220)) togetherWith fadeOut(tween(150))

/**
 * Draws the animated total in a large serif face and tags it for UI tests.
 */
@Composable
private fun MembershipTotalText(
    color: Color,
    price: Double
) {
    Text(
        text = formatNumber(price),
        modifier = Modifier.testTag("profile_membership_total"),
        color = color,
        fontSize = 28.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Serif,
        lineHeight = 30.sp
    )
}

/*
 * Renders the membership page of the profile feature in Jetpack Compose: a hero header with the
 * member's state, a grid of plan cards, benefit tiles, a promotion banner and a bottom-sheet
 * checkout where the user picks a payment method. MembershipSection owns the screen state. It
 * keeps the chosen plan id, whether the checkout sheet is open and the chosen method's name in
 * saveable state, and hands them to the catalog blocks, the purchase bar and the sheet. Confirming
 * in the sheet passes the plan and the method to onCheckout. The caller reports progress through
 * checkoutPending and checkoutError, and an effect watches those to close the sheet once a
 * checkout has finished. The card composables read no clock of their own; they decide promotion
 * and discount display from the Instant they are given.
 */
package com.obnetor.xfdm.feature.profile

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.profile.MembershipCatalog
import app.profile.isActive
import app.profile.isDiscountApplicable
import app.profile.ProfileMembershipPlan
import app.profile.ProfilePageData
import app.session.UserProfile
import com.obnetor.xfdm.core.ui.component.ButtonDefaults2
import com.obnetor.xfdm.core.ui.component.XfdmBottomSheet
import com.obnetor.xfdm.core.ui.component.XfdmButton
import com.obnetor.xfdm.core.ui.component.XfdmButtonSize
import com.obnetor.xfdm.core.ui.component.debouncedClickable
import com.obnetor.xfdm.core.ui.component.debouncedClickableNoIndication
import com.obnetor.xfdm.domain.model.payment.PayMethod
import com.obnetor.xfdm.domain.model.profile.ProfileMembershipState
import icons.AppIcons
import java.time.Instant
import app.profile.ProfileMembership
import app.session.resolveAvatar
import theme.AppColors
import theme.AppShapes2
import theme.AppTheme
import theme.ExtendedColors
import theme.LocalExtendedColors
import theme.MotionTokens
import theme.SpacingTokens

/**
 * Turns a callback that takes a plan id into one that takes a whole plan, so the receiver only
 * ever sees plan.id. Each call builds a new lambda, so a caller that needs a stable instance
 * across recompositions must remember the result.
 */
internal fun planSelector(onPlanSelected: (String) -> Unit): (ProfileMembershipPlan) -> Unit = { plan ->
    onPlanSelected(plan.id)
}

/**
 * Wraps the body in XfdmBottomSheet and picks the header text from the renewing flag. It passes
 * persistent on as the body's isSubmitting, so one flag both blocks dismissal and disables the
 * body's controls.
 */
@Composable
fun MembershipCheckoutSheet(
    plan: ProfileMembershipPlan,
    renewing: Boolean,
    selectedMethod: PayMethod,
    persistent: Boolean,
    errorCode: String?,
    onMethodSelected: (PayMethod) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The sheet cannot be dismissed while it is persistent.
    val dismissHandler = remember(persistent, onDismiss) {
        {
            // The remember is keyed on persistent and onDismiss, so the handler is rebuilt
            // whenever either changes. A dismiss request that arrives while persistent is true is
            // dropped, not queued: onDismiss is not called for it, and the caller must clear
            // persistent before the sheet can close.
            if (!persistent)
                onDismiss()
        }
    }
    // The title string is fixed; only the text line switches, taking the first string when
    // renewing is true and the second for a first purchase.
    XfdmBottomSheet(
        true,
        title = "确认支付",
        onDismissRequest = dismissHandler,
        text = if (renewing) "续费后会员时长将从当前到期日顺延" else "付款完成后会自动回到 App 确认会员状态",

        ) {
        // Named arguments pick the body overload, so this is not a recursive call.
        MembershipCheckoutSheet(
            plan = plan,
            isRenewal = renewing,
            selectedPayMethod = selectedMethod,
            isSubmitting = persistent,
            errorCode = errorCode,
            onPayMethodSelected = onMethodSelected,
            onConfirmPay = onConfirm,
        )
    }
}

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
    // The extended palette comes from the LocalExtendedColors composition local, so the colours
    // here follow whichever theme provides that value.
    val colors = LocalExtendedColors.current
    val spacing = SpacingTokens

    // Every child is spaced by sectionSpacing, and the confirm button adds the same amount again
    // as top padding, so the gap above the button is twice the gap between the other children.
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
            // Weight 1f gives the name column all the width the price row leaves over, so a long
            // plan name takes up the free space without moving the price.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = plan.name,
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold,
                )
                // Branches are checked in order: a permanent plan wins even if durationDays is
                // set, then the day count, then a generic label. A 30-day plan shows "30" with the
                // day text, and a permanent plan that also has durationDays 30 still shows the
                // lifetime text.
                Text(
                    text = when {
                        plan.isPermanent -> "一次买断 · 终身有效"
                        plan.durationDays != null -> "${plan.durationDays} 天会员时长"
                        else -> "会员套餐"
                    },
                    color = colors.text2,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(top = spacing.labelSpacing()),
                )
            }
            // The currency sign and the amount are aligned on their bottom edge, so the 13sp sign
            // sits at the base of the 26sp number.
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
                Text(
                    text = "¥",
                    color = Color(ExtendedColors.BrandHighlight),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Serif,
                )
                // The same formatNumber(plan.price) call also builds the confirm button's label,
                // so the header and the button show the same amount for one plan.
                Text(
                    text = formatNumber(plan.price),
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
            // One row is drawn per PayMethod entry, in declaration order. selectedPayMethod is a
            // non-null enum value, so exactly one row counts as selected. Clicks are disabled
            // while isSubmitting, which keeps the method fixed while the order is being created.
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
                    // The mark's letter uses the same two-way method check as the box colour and
                    // the test tag above.
                    Text(
                        text = if (method == PayMethod.Alipay) "支" else "微",
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // Label and hint come from the PayMethod itself. Selection changes only the
                // label's colour and weight; the hint always stays in text2.
                Column(modifier = Modifier.weight(1f)) {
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
                // Radio indicator: a 20dp ring that turns primary when selected. The 10dp filled
                // dot inside it is composed only for the selected row.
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
            // The error string is shown exactly as received, with no mapping. A blank string
            // counts like null and hides the line, because of the isNullOrBlank guard.
            Text(
                text = errorCode!!,
                color = colors.danger,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Confirm button
        XfdmButton(
            text = when {
                // While isSubmitting, the label drops the plan and shows the pending text.
                // Otherwise the renewal verb is used only when isRenewal is true and the plan is
                // not permanent, so a lifetime plan always gets the first-purchase verb. For
                // example, renewing a 30-day plan gives the renewal verb, then ¥, then
                // formatNumber of its price.
                isSubmitting -> "正在创建订单…"
                else -> "${if (isRenewal && !plan.isPermanent) "立即续费" else "立即开通"} ¥${formatNumber(plan.price)}"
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

/**
 * Calls onSelect with the given method unchanged. It holds no state, so any click handler can call
 * it.
 */
fun selectPayMethod(
    onSelect: (PayMethod) -> Unit,
    method: PayMethod,
) {
    onSelect(method)
}

/**
 * Ad-free benefit banner. isVip only swaps the title string; the icon, colours and description
 * line are the same in both cases.
 */
@Composable
fun MembershipCoreBenefitCard(isVip: Boolean) {
    val ext = AppTheme.extendedColors
    val shape = MaterialTheme.shapes.large
    val title = if (isVip) "全站免广告 · 永久生效" else "全站免广告"

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(SpacingTokens.paddingAll()),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Box(
            modifier = Modifier
                .size(52.dp)
                .clip(shape)
                .background(ext.brandSubtle),
            contentAlignment = Alignment.Center
        ) {
            // The tint follows AppTheme.isDarkTheme: the primary colour in dark theme,
            // AppColors.fallbackTint() otherwise.
            Icon(
                painter = painterResource(AppIcons.IconResources.adFreeIcon()),
                contentDescription = null,
                modifier = Modifier.size(25.dp),
                tint = if (AppTheme.isDarkTheme) MaterialTheme.colorScheme.primary else AppColors.fallbackTint()
            )
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(title, color = ext.textPrimary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
            Text(
                "开屏 · 贴片 · 暂停 · 信息流，一个都不剩",
                modifier = Modifier.padding(top = SpacingTokens.paddingTop()),
                color = ext.text2,
                lineHeight = 20.sp,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Used on the permanent plan card for the title, the price, the border, the selected badge's
 * container and the corner glow.
 */
private val HighlightColor: Color = Color(0xFFE9C883)


/**
 * Background of the permanent plan card. It is passed to Brush.linearGradient without start or end
 * points, so it runs from the card's top-left corner to its bottom-right corner.
 */
private val MembershipGradientColors: List<Color> =
    listOf(
        Color(0xFF2B2231),
        Color(0xFF171219),
    )


/**
 * Icon colour of the selected badge on a permanent card; it holds the same value as the gradient's
 * first stop.
 */
private val AccentColor: Color = Color(0xFF2B2231)


/**
 * Large plan card with two looks. A permanent plan gets the gradient, highlight colours and a
 * corner glow; any other plan uses theme colours and an animated fill. Each colour below is chosen
 * first by isPermanent, and only the border and the fill also depend on isSelected.
 */
@Composable
internal fun MembershipFeatureCard(
    plan: ProfileMembershipPlan,
    now: Instant,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val isPermanent = plan.isPermanent
    val appColors = AppTheme.colors
    val primaryColor = MaterialTheme.colorScheme.primary
    val baseColor = membershipBrandEmphasis()
    // plan.isActive(now) is used only as the flag for menuSubtitle, where it picks between the two
    // wordings for a permanent plan.
    val isActive = plan.isActive(now)
    val cardShape = RoundedCornerShape(22.dp)

    val titleColor =
        when {
            isPermanent -> HighlightColor
            else -> appColors.textPrimary
        }
    val priceColor =
        when {
            isPermanent -> HighlightColor
            else -> baseColor
        }
    val subtitleColor =
        when {
            isPermanent -> Color.White.copy(alpha = 0.62f)
            else -> appColors.text2
        }
    val secondaryTextColor =
        when {
            isPermanent -> Color.White.copy(alpha = 0.55f)
            else -> appColors.text2
        }
    val originalPriceColor =
        when {
            isPermanent -> Color.White.copy(alpha = 0.45f)
            else -> appColors.text2
        }
    val badgePrimaryColor =
        when {
            isPermanent -> HighlightColor
            else -> primaryColor
        }
    val badgeAccentColor =
        when {
            isPermanent -> AccentColor
            else -> appColors.onMedia
        }
    // The branches run in order, so permanence beats selection. A selected permanent card gets the
    // full highlight, an unselected one gets it at 32% alpha, and only non-permanent cards fall
    // through to primary or stroke.
    val targetBorderColor =
        when {
            isPermanent && isSelected -> HighlightColor
            isPermanent -> HighlightColor.copy(alpha = 0.32f)
            isSelected -> primaryColor
            else -> appColors.stroke
        }
    // Colour animates over 220ms and width over 150ms, so on a selection change the border reaches
    // its new thickness before its colour has finished changing.
    val borderColor by
        animateColorAsState(
            targetValue = targetBorderColor,
            animationSpec = tween(durationMillis = 220, easing = MotionTokens.easing),
            label = "membership-feature-border",
        )
    val borderWidth by
        animateDpAsState(
            targetValue = if (isSelected) 2.dp else 1.dp,
            animationSpec = tween(durationMillis = 150, easing = MotionTokens.easing),
            label = "membership-feature-border-width",
        )
    // Transparent for a permanent card, because that card paints the gradient in the inner box and
    // never draws fillColor.
    val targetFillColor =
        when {
            isPermanent -> Color.Transparent
            isSelected -> primaryColor.copy(alpha = 0.10f)
            else -> MaterialTheme.colorScheme.surface
        }
    val fillColor by
        animateColorAsState(
            targetValue = targetFillColor,
            animationSpec = tween(durationMillis = 220, easing = MotionTokens.easing),
            label = "membership-feature-fill",
        )
    // The shadow is on the outer box, outside the inner clip, and follows cardShape. A permanent
    // card uses 16dp or 12dp elevation with a dark tint at 32% alpha. Other plans use 8dp or 2dp
    // with textPrimary at 8% alpha.
    val semanticsModifier =
        modifier
            .fillMaxWidth()
            .testTag("profile_membership_plan_${plan.id}")
            .then(
                if (isPermanent) {
                    Modifier.shadow(
                        elevation = if (isSelected) 16.dp else 12.dp,
                        shape = cardShape,
                        ambientColor = Color(0xFF171219).copy(alpha = 0.32f),
                        spotColor = Color(0xFF171219).copy(alpha = 0.32f),
                    )
                } else {
                    Modifier.shadow(
                        elevation = if (isSelected) 8.dp else 2.dp,
                        shape = cardShape,
                        ambientColor = appColors.textPrimary.copy(alpha = 0.08f),
                        spotColor = appColors.textPrimary.copy(alpha = 0.08f),
                    )
                },
            ).semantics(mergeDescendants = false) {
                // Only the selected flag is set. With mergeDescendants false, the card's texts
                // stay separate semantics nodes.
                selected = isSelected
            }

    Box(
        modifier = semanticsModifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // Order matters here: clip comes first, then the background, the border and the click, and
        // the 20dp padding comes last. That way the fill, the border and the click area all follow
        // the rounded shape, and the padding only insets the content.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(cardShape)
                    .then(
                        if (isPermanent) {
                            Modifier.background(
                                Brush.linearGradient(
                                    colors = MembershipGradientColors,
                                ),
                            )
                        } else {
                            Modifier.background(fillColor)
                        },
                    ).border(
                        width = borderWidth,
                        color = borderColor,
                        shape = cardShape,
                    ).debouncedClickable(
                        onClick = onClick,
                    ).padding(20.dp),
        ) {
            if (isPermanent) {
                // Soft glow in the top-end corner of the permanent plan card.
                Box(
                    modifier = Modifier.matchParentSize(),
                ) {
                    // The 220dp radial glow is moved 60dp right and 80dp up from the top-end
                    // corner. Most of it therefore lies outside the card and is cut by the inner
                    // box's clip, which leaves only an arc in the corner.
                    Box(
                        modifier =
                            Modifier
                                .align(Alignment.TopEnd)
                                .offset(x = 60.dp, y = (-80).dp)
                                .size(220.dp)
                                .background(
                                    Brush.radialGradient(
                                        colors =
                                            listOf(
                                                HighlightColor.copy(alpha = 0.16f),
                                                Color.Transparent,
                                            ),
                                    ),
                                ),
                    )
                }
            }
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The name is capped at one line with an ellipsis, so a long name cannot wrap and
                // push the price row down.
                Text(
                    text = plan.name,
                    color = titleColor,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Serif,
                    lineHeight = 38.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // menuTitle uses the plan's description when it is not blank. Otherwise it falls
                // back to text chosen by permanence and then by duration.
                Text(
                    text = plan.menuTitle(),
                    color = subtitleColor,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(top = SpacingTokens.extraSmall),
                    lineHeight = 20.sp,
                )
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 18.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Bottom,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        Text(
                            text = "¥",
                            color = priceColor,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Serif,
                            modifier = Modifier.padding(bottom = 6.dp, end = 2.dp),
                        )
                        // The currency sign and the amount share priceColor, so on a permanent
                        // card the whole price is drawn in HighlightColor.
                        Text(
                            text = formatNumber(plan.price),
                            color = priceColor,
                            fontSize = 46.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Serif,
                            lineHeight = 48.sp,
                        )
                    }
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.End,
                    ) {
                        val originalPrice = plan.originalPrice
                        // The struck-through price appears only when originalPrice is non-null and
                        // isDiscountApplicable(now) returns true. A plan whose originalPrice is
                        // set but whose check returns false shows only its current price.
                        if (originalPrice != null && plan.isDiscountApplicable(now)) {
                            Text(
                                text = "¥${formatNumber(originalPrice)}",
                                color = originalPriceColor,
                                textDecoration = TextDecoration.LineThrough,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        // menuSubtitle receives isActive as its flag. For a permanent plan the
                        // flag picks one of two lifetime lines; a timed plan shows
                        // formatDailyPrice of its price and durationDays.
                        Text(
                            text = plan.menuSubtitle(isActive),
                            style = MaterialTheme.typography.labelSmall,
                            color = secondaryTextColor,
                            textAlign = TextAlign.End,
                            lineHeight = 18.sp,
                        )
                    }
                }
            }
            // The badge enters with a 150ms fade and a 220ms scale from 0.6, and leaves with a
            // 150ms fade and a 150ms scale down to 0.6, so it appears more slowly than it
            // disappears.
            androidx.compose.animation.AnimatedVisibility(
                visible = isSelected,
                modifier = Modifier.align(Alignment.TopEnd),
                enter = fadeIn(animationSpec = tween(durationMillis = 150)) +
                    scaleIn(animationSpec = tween(durationMillis = 220), initialScale = 0.6f),
                exit = fadeOut(animationSpec = tween(durationMillis = 150)) +
                    scaleOut(animationSpec = tween(durationMillis = 150), targetScale = 0.6f),
            ) {
                // Badge colours come from the permanence choices above: HighlightColor with an
                // AccentColor icon on a permanent card, primary with onMedia otherwise.
                AnimatedSelectedBadge(
                    containerColor = badgePrimaryColor,
                    iconColor = badgeAccentColor,
                )
            }
        }
    }
}

// Marks a feature card as a toggle button whose state follows the selection.
private fun SemanticsPropertyReceiver.applyToggleButtonSemantics(selected: Boolean) {
    // Role and toggle state are set in the same call, so the announced state always matches the
    // selected argument.
    role = Role.Button
    toggleableState = if (selected) ToggleableState.On else ToggleableState.Off
}

// Round check badge pinned to the corner of a selected feature card.
@Composable
private fun AnimatedSelectedBadge(
    containerColor: Color,
    iconColor: Color,
) {
    // The 6dp offset pushes the badge toward the corner, into the card's 20dp content padding; it
    // stays inside the clipped area.
    Box(
        modifier = Modifier
            .offset(x = 6.dp, y = (-6).dp)
            .size(24.dp)
            .clip(CircleShape)
            .background(containerColor),
        contentAlignment = Alignment.Center
    ) {
        // The escaped literal is the content description, so screen readers announce the badge
        // image.
        Icon(
            painter = painterResource(AppIcons.IconResources.selectedIcon()),
            contentDescription = "\u5df2\u9009\u62e9",
            modifier = Modifier.size(13.dp),
            tint = iconColor
        )
    }
}

// Hero header of the membership section: VIP watermark, back button, the user's name,
// the membership badge and the membership state.
@Composable
fun MembershipHero(user: UserProfile, membership: ProfileMembership, onBackClick: () -> Unit) {
    // brand400 is the colour of every foreground element, from the watermark at 5% alpha to the
    // status line at 62%, and it is also passed to the badge and the info card. Changing it
    // recolours the whole header.
    val colors = AppTheme.extendedColors
    val brandColor = colors.brand400
    val shape = RoundedCornerShape(bottomStart = 28.dp, bottomEnd = 28.dp)
    // The badge follows membership.isActiveMember() and animates in and out with the two
    // transitions below instead of switching at once.
    val isMembershipBadgeVisible = membership.isActiveMember()
    // A null or blank displayName falls back to username. For example, a displayName of two spaces
    // shows the username.
    val displayName = user.displayName?.takeIf { it.isNotBlank() } ?: user.username
    val badgeEnterTransition = fadeIn(animationSpec = tween(220)) +
        scaleIn(
            animationSpec = tween(220),
            initialScale = 0.82f
        )
    val badgeExitTransition = fadeOut(animationSpec = tween(150)) +
        scaleOut(
            animationSpec = tween(150),
            targetScale = 0.82f
        )
    // This is an exhaustive when over the three ProfileMembershipState values, with no else
    // branch. A new state therefore stops compilation here until it is given a status text.
    val statusText = when (membership.state) {
        ProfileMembershipState.None -> "未开通会员 · 开通后全站免广告"
        ProfileMembershipState.Active -> "感谢支持，全站免广告生效中"
        ProfileMembershipState.Lifetime -> "永久会员 · 无需续费"
    }

    // The gradient runs from the origin to a fixed point 800px right and 1200px down. In a header
    // larger than that, the last colour is held past that point instead of the gradient stretching
    // to the edges.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(
                brush = Brush.linearGradient(
                    colors = colors.rewardGradient,
                    start = Offset.Zero,
                    end = Offset(x = 800f, y = 1200f)
                )
            )
    ) {
        // The watermark is composed first, so all other content paints over it. Its offset moves
        // it partly outside the header, and the header's clip trims the overflow.
        Text(
            text = "VIP",
            modifier = Modifier
                .align(androidx.compose.ui.Alignment.TopEnd)
                .offset(x = 14.dp, y = (-32).dp),
            color = brandColor.copy(alpha = 0.05f),
            fontSize = 148.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif,
            letterSpacing = 3.sp,
            lineHeight = 148.sp
        )

        // Only the top safe-drawing inset is applied, so the back row clears the status bar area,
        // while the bottom uses SpacingTokens.bottom alone.
        Column(
            modifier = Modifier
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top))
                .padding(horizontal = SpacingTokens.horizontal)
                .padding(top = SpacingTokens.small, bottom = SpacingTokens.bottom),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = androidx.compose.ui.Alignment.Start
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(SpacingTokens.small),
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
            ) {
                // The back control is a 44dp circle, and the debounced click covers the whole
                // circle, not just the 20dp icon.
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(brandColor.copy(alpha = 0.12f))
                        .debouncedClickable(onClick = onBackClick),
                    contentAlignment = androidx.compose.ui.Alignment.Center
                ) {
                    Icon(
                        painter = painterResource(AppIcons.back),
                        contentDescription = "返回",
                        modifier = Modifier.size(20.dp),
                        tint = brandColor
                    )
                }
                Text(
                    text = "会员中心",
                    color = brandColor,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium
                )
            }

            Text(
                text = "XIFAN PREMIUM",
                modifier = Modifier.padding(top = 22.dp),
                color = brandColor.copy(alpha = 0.55f),
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.8.sp,
                style = MaterialTheme.typography.labelSmall
            )

            Row(
                modifier = Modifier.padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
            ) {
                // ProfileAvatar is called by its full package name with positional arguments: the
                // result of resolveAvatar(), 56.dp, and a modifier that adds a 2dp ring in the
                // brand colour at 28% alpha.
                com.obnetor.xfdm.feature.profile.components.ProfileAvatar(
                    user.resolveAvatar(),
                    56.dp,
                    Modifier.border(
                        width = 2.dp,
                        color = brandColor.copy(alpha = 0.28f),
                        shape = CircleShape
                    )
                )

                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = androidx.compose.ui.Alignment.Start
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.medium),
                        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                    ) {
                        // Weight with fill false lets the name shrink and show an ellipsis when
                        // the badge needs room, but never grow past its own width, so the badge
                        // stays right next to the name.
                        Text(
                            text = displayName,
                            modifier = Modifier.weight(1f, fill = false),
                            color = brandColor,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.titleLarge
                        )
                        AnimatedVisibility(
                            visible = isMembershipBadgeVisible,
                            enter = badgeEnterTransition,
                            exit = badgeExitTransition
                        ) {
                            MembershipBadgeContent(
                                colors = colors,
                                membershipAccent = brandColor,
                                membership = membership,
                            )
                        }
                    }

                    Text(
                        text = statusText,
                        modifier = Modifier.padding(top = SpacingTokens.large),
                        color = brandColor.copy(alpha = 0.62f),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }

            // The info card gets the full membership and the same brand colour as its content
            // colour.
            MembershipHeroInfoCard(
                membership = membership,
                contentColor = brandColor
            )
        }
    }
}

/**
 * Compact card for the three-column grid. highlighted is true when the card is selected or its
 * promotion is active, and only the price uses the highlight colour then; the plan name stays
 * textPrimary.
 */
@Composable
fun MembershipPlanCard(
    plan: ProfileMembershipPlan,
    now: Instant,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val ext = AppTheme.extendedColors
    val colorScheme = MaterialTheme.colorScheme
    val highlightColor = membershipBrandEmphasis()
    val isPromotionActive = plan.isActive(now)

    // Fill, border colour and border width animate separately, with both colours on 220ms and the
    // width on 150ms, all using MotionTokens.standardEasing().
    val bgColor by animateColorAsState(
        targetValue = if (isSelected) colorScheme.primary.copy(alpha = 0.1f) else colorScheme.surface,
        animationSpec = tween(220, easing = MotionTokens.standardEasing()),
        label = "membership-plan-background",
    )
    val borderColor by animateColorAsState(
        targetValue = if (isSelected) colorScheme.primary else ext.stroke,
        animationSpec = tween(220, easing = MotionTokens.standardEasing()),
        label = "membership-plan-border",
    )
    val borderWidth by animateDpAsState(
        targetValue = if (isSelected) 2.dp else 1.dp,
        animationSpec = tween(150, easing = MotionTokens.standardEasing()),
        label = "membership-plan-border-width",
    )
    val highlighted = isSelected || isPromotionActive
    val titleColor = if (highlighted) highlightColor else ext.textPrimary
    // Badge text is chosen in order: a non-blank plan.badge, else the promotion text while the
    // promotion is active, else the recommended text for a recommended plan, else no badge. For
    // example, a badge of one space on a recommended plan with no active promotion gives the
    // recommended text.
    val promoBadgeText = plan.badge?.takeIf { it.isNotBlank() }
        ?: if (isPromotionActive) "限时特惠" else if (plan.isRecommended) "最划算" else null

    val cardShape = MaterialTheme.shapes.large
    // The outer box holds the test tag and the semantics for the whole card, and stacks three
    // layers: the card column, the promo badge and the selection badge.
    Box(
        modifier = modifier
            .testTag("profile_membership_plan_${plan.id}")
            .semantics {
                planCardSemantics(isSelected)
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // The top padding comes before the shadow, the clip and the background, which leaves an
        // unpainted strip of cardPadding above the card. The promo badge, aligned TopCenter in the
        // outer box, sits in that strip and overlaps the card's top edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .padding(top = SpacingTokens.cardPadding())
                .then(
                    if (isSelected) {
                        Modifier.shadow(
                            elevation = 8.dp,
                            shape = cardShape,
                            ambientColor = colorScheme.primary.copy(alpha = 0.16f),
                            spotColor = colorScheme.primary.copy(alpha = 0.16f),
                        )
                    } else {
                        Modifier
                    },
                )
                .clip(cardShape)
                .background(bgColor)
                .border(borderWidth, borderColor, cardShape)
                .debouncedClickableNoIndication(onClick = onClick)
                .padding(horizontal = SpacingTokens.cardPadding(), vertical = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                plan.name,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
                color = ext.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(
                modifier = Modifier.padding(top = 6.dp),
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(1.dp),
            ) {
                Text(
                    "¥",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Serif,
                    color = titleColor,
                )
                Text(
                    formatNumber(plan.price),
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Serif,
                    lineHeight = 28.sp,
                    color = titleColor,
                )
            }
            // The fixed 18dp slot keeps every card the same height whether or not the
            // struck-through original price is shown.
            Box(
                modifier = Modifier.height(18.dp),
                contentAlignment = Alignment.Center,
            ) {
                val originalPrice = plan.originalPrice
                if (originalPrice != null &&
                    plan.isDiscountApplicable(now)
                ) {
                    Text(
                        "¥${formatNumber(originalPrice)}",
                        style = MaterialTheme.typography.labelSmall,
                        color = ext.text2,
                        textDecoration = TextDecoration.LineThrough,
                        maxLines = 1,
                    )
                }
            }

            // Permanence is checked before duration. A timed plan shows formatDailyPrice(price,
            // durationDays), and a plan with neither gets the generic label.
            val priceLabel = when {
                plan.isPermanent -> "永久"
                plan.durationDays != null -> formatDailyPrice(plan.price, plan.durationDays)
                else -> "会员套餐"
            }
            Text(
                priceLabel,
                style = MaterialTheme.typography.labelSmall,
                color = ext.text2,
                maxLines = 1,
            )

            // When this plan is the active promotion, surface the remaining time
            // inside the card.
            if (isPromotionActive) {
                // The timer row needs both an active promotion and a non-null promotionEndAt; an
                // active promotion with no end time shows no timer.
                val endAt = plan.promotionEndAt
                if (endAt != null) {
                    Row(
                        modifier = Modifier.padding(top = SpacingTokens.rowGap()),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        Icon(
                            painter = painterResource(AppIcons.timerIcon()),
                            contentDescription = null,
                            modifier = Modifier.size(11.dp),
                            tint = highlightColor,
                        )
                        // formatRemainingLabel gets the same now as the rest of the card, so the
                        // label changes only when the caller passes a newer Instant.
                        Text(
                            text = formatRemainingLabel(endAt, now),
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = FontFamily.Monospace,
                            color = highlightColor,
                            maxLines = 1,
                        )
                    }
                }
            }
        }

        // The promo badge is composed after the column, so it paints over the card's border and
        // background.
        if (promoBadgeText != null) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .clip(AppShapes2.pill())
                    .background(highlightColor),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    promoBadgeText,
                    modifier = Modifier.padding(horizontal = 9.dp, vertical = 2.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = ext.onMedia,
                    maxLines = 1,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }

        // The badge enters with a 150ms fade and a 220ms scale from 0.6, and leaves over 150ms for
        // both the fade and the scale.
        AnimatedVisibility(
            visible = isSelected,
            enter = fadeIn(
                animationSpec = tween(150),
            ) + scaleIn(
                animationSpec = tween(220),
                initialScale = 0.6f,
            ),
            exit = fadeOut(
                animationSpec = tween(150),
            ) + scaleOut(
                animationSpec = tween(150),
                targetScale = 0.6f,
            ),
            modifier = Modifier.align(Alignment.TopEnd),
        ) {
            // Inside the AnimatedVisibility content the receiver is an AnimatedVisibilityScope,
            // which is what lets the scope extension SelectedPlanBadge be called here.
            SelectedPlanBadge(
                badgeColor = colorScheme.primary,
                colors = ext,
            )
        }
    }
}

// A plan card is announced as a button whose toggle state follows its selection.
fun SemanticsPropertyReceiver.planCardSemantics(selected: Boolean) {
    role = Role.Button
    toggleableState = if (selected) ToggleableState.On else ToggleableState.Off
}

// Check-mark badge shown in the corner of the selected plan card.
@Composable
fun AnimatedVisibilityScope.SelectedPlanBadge(
    badgeColor: Color,
    colors: ExtendedColors,
) {
    // Only the top-end and bottom-start corners are rounded, at 16dp and 12dp, which gives the
    // badge a corner-tab shape rather than a circle.
    Box(
        modifier = Modifier
            .padding(top = SpacingTokens.gap())
            .size(22.dp)
            .clip(RoundedCornerShape(topEnd = 16.dp, bottomStart = 12.dp))
            .background(badgeColor),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(AppIcons.selectedCheck()),
            contentDescription = "已选择",
            modifier = Modifier.size(11.dp),
            tint = colors.onAccent,
        )
    }
}

// Lays the plans out in rows of three; short rows are padded with empty weighted spacers.
@Composable
fun MembershipPlanGrid(
    plans: List<ProfileMembershipPlan>,
    confirmedAt: Instant,
    selectedPlanId: String?,
    onPlanClick: (String) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.gap()),
    ) {
        // chunked(3) yields full rows plus one shorter last row: 7 plans give rows of 3, 3 and 1.
        // The row's IntrinsicSize.Min height, together with each card's fillMaxHeight, makes every
        // card in a row as tall as the tallest one.
        plans.chunked(3).forEach { rowPlans ->
            Row(
                modifier = Modifier
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // remember keyed on onPlanClick and plan keeps each card's click lambda the same
                // across recompositions until either key changes.
                rowPlans.forEach { plan ->
                    MembershipPlanCard(
                        plan = plan,
                        now = confirmedAt,
                        isSelected = plan.id == selectedPlanId,
                        onClick = remember(onPlanClick, plan) { { onPlanClick(plan.id) } },
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                    )
                }
                // A row with one plan gets 2 weighted spacers, so the lone card keeps one third of
                // the width instead of stretching. An empty plans list produces no rows at all.
                repeat(3 - rowPlans.size) {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Promotion banner: a fixed headline and note on the left, and a countdown column on the right
 * that appears only when endsAt is non-null.
 */
@Composable
fun MembershipPromotionNotice(
    endsAt: Instant?,
    referenceTime: Instant,
) {
    val promoColor = membershipBrandEmphasis()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.large)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(
                horizontal = SpacingTokens.horizontal(),
                vertical = SpacingTokens.vertical(),
            ),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.gap()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(AppIcons.promoIcon()),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = promoColor,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "限时优惠进行中",
                color = AppTheme.colors.textPrimary,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                modifier = Modifier.padding(
                    top = SpacingTokens.top(),
                ),
                text = "活动价以页面标价为准",
                color = AppTheme.colors.text2,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // let runs only for a non-null endsAt. Without an end time the countdown column is left
        // out, and the weighted text column takes the whole row.
        endsAt?.let { safeEndsAt ->
            Column(
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    text = "距结束",
                    color = AppTheme.colors.text2,
                    style = MaterialTheme.typography.labelSmall,
                )
                // formatCountdown works from referenceTime rather than the clock, so the countdown
                // changes only when the caller recomposes with a newer time.
                Text(
                    text = formatCountdown(safeEndsAt, referenceTime),
                    modifier = Modifier.padding(
                        top = SpacingTokens.top(),
                    ),
                    color = promoColor,
                    style = MaterialTheme.typography.titleSmall,
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
        }
    }
}

/**
 * Only the None and Active states show the plan grid and the purchase bar; Lifetime shows just the
 * benefits. The disclaimer text below is shown in every state. The chosen plan goes through the
 * bar and the checkout sheet to [onCheckout] with the chosen pay method.
 */
@Composable
internal fun MembershipSection(
    profile: UserProfile,
    pageData: ProfilePageData?,
    catalog: MembershipCatalog,
    now: Instant,
    checkoutPending: Boolean,
    checkoutError: String?,
    onCheckout: (ProfileMembershipPlan, PayMethod) -> Unit,
    onBackClick: () -> Unit,
) {
    // Without page data, the membership is derived from the profile's VIP fields.
    val membership = pageData?.membership ?: ProfileMembership.resolve(
        expiresAt = profile.vipExpiresAt,
        now = Instant.now(),
        lifetime = profile.vipIsPermanent,
    )
    // The plan list feeds both the selection fallback below and the checkout sheet, while
    // MembershipCatalogBlocks receives the catalog itself.
    val plans = catalog.all()
    // Keyed on the user id, so signing in as another account starts with no selected plan. Without
    // a valid selection the first recommended plan is used, else the first plan.
    val selectedPlanId = rememberSaveable(profile.id.toString()) { mutableStateOf<String?>(null) }
    // Fallback order: the saved id if it still matches a plan, then the first recommended plan,
    // then the first plan, then null for an empty catalog. For example, if the saved id is gone
    // and the plans are a and a recommended b, b is chosen. The fallback is never written back
    // into selectedPlanId.
    val selectedPlan = plans.firstOrNull { it.id == selectedPlanId.value }
        ?: plans.firstOrNull { it.isRecommended }
        ?: plans.firstOrNull()
    // This has no key, so whether the sheet is open survives configuration changes and saved-state
    // restoration.
    val showCheckoutSheet = rememberSaveable { mutableStateOf(false) }
    // The method is stored by its enum name, and every read goes through parsePayMethod, both for
    // the radio selection and for the value sent to onCheckout.
    val selectedPayMethodName = rememberSaveable { mutableStateOf("") }
    // Only holds the previous checkoutPending value so the effect below can see a true-to-false edge.
    val checkoutWasPending = remember { mutableStateOf(false) }
    // When a checkout ends without an error the sheet closes; with checkoutError set, it stays
    // open so the error can be shown.
    LaunchedEffect(checkoutPending, checkoutError) {
        // For example, if checkoutPending goes from true to false while checkoutError is null, the
        // stored value is still true, so the sheet closes. If it goes to false with an error set,
        // the sheet stays open. Going from false to true never closes it.
        if (checkoutWasPending.value && !checkoutPending && checkoutError == null) {
            showCheckoutSheet.value = false
        }
        // This is written after the check, so each run of the effect compares against the value
        // left by the previous run.
        checkoutWasPending.value = checkoutPending
    }

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        MembershipHero(
            user = profile,
            membership = membership,
            onBackClick = onBackClick,
        )

        Column(
            modifier = Modifier
                .padding(
                    horizontal = SpacingTokens.horizontalPadding,
                    vertical = SpacingTokens.verticalPadding,
                ),
            verticalArrangement = Arrangement.spacedBy(28.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            when (membership.state) {
                ProfileMembershipState.None,
                ProfileMembershipState.Active,
                -> {
                    // The blocks get selectedPlan?.id instead of the raw saved id, so the fallback
                    // plan already shows as selected before any tap. A tap stores the id in
                    // saveable state. The subtitle string is picked by whether the membership is
                    // Active.
                    MembershipCatalogBlocks(
                        catalog = catalog,
                        now = now,
                        subtitle = if (membership.state == ProfileMembershipState.Active) {
                            "到期前续费不掉标识"
                        } else {
                            "续费自动叠加时长"
                        },
                        selectedPlanId = selectedPlan?.id,
                        onPlanSelected = { selectedPlanId.value = it },
                    )
                    // Both None and Active show the benefits that start with a purchase.
                    MembershipBenefitsSection(isPermanent = false)
                }

                ProfileMembershipState.Lifetime -> {
                    MembershipBenefitsSection(isPermanent = true)
                }
            }

            Text(
                text = "权益内容与生效范围以实际开通说明为准",
                modifier = Modifier.fillMaxWidth(),
                color = AppTheme.colors.text2,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelSmall,
            )
        }

        // No purchase bar for lifetime members or when no plan is available.
        if (membership.state != ProfileMembershipState.Lifetime && selectedPlan != null) {
            // Positional arguments: the selected plan, whether this counts as a renewal,
            // !checkoutPending, checkoutPending, and a lambda that only opens the sheet; the
            // checkout itself starts from the sheet.
            MembershipPurchaseBar(
                selectedPlan,
                membership.state == ProfileMembershipState.Active,
                !checkoutPending,
                checkoutPending,
                { showCheckoutSheet.value = true },
            )
        }
    }

    // The sheet also needs a selected plan, so with an empty catalog it is never composed, even
    // when the flag is set.
    if (showCheckoutSheet.value && selectedPlan != null) {
        // persistent receives checkoutPending, so while an order is being created the sheet cannot
        // be dismissed and its controls are disabled. The confirm lambda parses the stored name at
        // click time, so onCheckout gets the captured selectedPlan and the method chosen last.
        MembershipCheckoutSheet(
            selectedPlan,
            membership.state == ProfileMembershipState.Active,
            selectedPayMethodName.value.parsePayMethod(),
            checkoutPending,
            checkoutError,
            { method -> selectedPayMethodName.value = method.name },
            { onCheckout(selectedPlan, selectedPayMethodName.value.parsePayMethod()) },
            { showCheckoutSheet.value = false },
        )
    }
}

/**
 * Section header row: the title sits at the start and the optional subtitle is pushed to the end
 * by SpaceBetween. A null or blank subtitle is not composed at all.
 */
@Composable
internal fun MembershipSectionHead(
    title: String,
    subtitle: String?,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = SpacingTokens.mediumSpace),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            text = title,
            color = AppTheme.colors.textPrimary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
        if (!subtitle.isNullOrBlank()) {
            Text(
                text = subtitle,
                color = AppTheme.colors.text2,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Small benefit tile showing BenefitItem's icon, title and desc on a bordered surfaceVariant card.
 * The caller's modifier comes before the clip and the background, so size and weight set by the
 * caller apply to the whole tile.
 */
@Composable
internal fun MembershipSupporterCard(
    benefit: BenefitItem,
    modifier: Modifier = Modifier,
) {
    val palette = AppTheme.colors
    val shape = AppShapes2.cardShape

    Column(
        modifier = modifier
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .border(1.dp, palette.strokeSub, shape)
            .padding(horizontal = SpacingTokens.mediumSpace, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.smallSpace),
        horizontalAlignment = Alignment.Start,
    ) {
        Icon(
            imageVector = benefit.icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = palette.text2,
        )
        Text(
            text = benefit.title,
            modifier = Modifier.padding(top = 2.dp),
            color = palette.textPrimary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
        )
        Text(
            text = benefit.desc,
            color = palette.text2,
            lineHeight = 16.sp,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * A non-blank description wins. Otherwise permanence is checked before duration, so a permanent
 * plan that also has durationDays still gets the lifetime sentence.
 */
private fun ProfileMembershipPlan.menuTitle(): String {
    return description?.takeIf { it.isNotBlank() }
        ?: when {
            isPermanent -> "一次买断，终身有效，此后不再为广告付一分钱"
            durationDays != null -> "${durationDays} 天会员时长"
            else -> "会员套餐"
        }
}

/**
 * currentPriceModeName carries the caller's isActive flag. It matters only for permanent plans,
 * where it picks between the two lifetime lines; timed plans show formatDailyPrice whatever its
 * value.
 */
private fun ProfileMembershipPlan.menuSubtitle(
    currentPriceModeName: Boolean,
): String {
    return when {
        isPermanent && currentPriceModeName -> "限时买断 · 终身有效"
        isPermanent -> "一次买断 · 终身有效"
        durationDays != null -> formatDailyPrice(
            price = price,
            days = durationDays,
        )
        else -> "会员套餐"
    }
}

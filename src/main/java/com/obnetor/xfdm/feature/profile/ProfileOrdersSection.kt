/*
 * Renders the profile page's order list: a header, a tab row of status filters with per-status
 * counts, and one card per order, plus a bottom sheet with a single order's details. OrdersSection
 * reads a ProfileOrdersUiState and uses each filter's lowercase enum name as a tab id, turning tab
 * clicks back into a ProfileOrderFilter. applyOrdersPage merges page data into that state. Cards
 * and the sheet keep no state of their own: every action (cancel, continue payment, sync
 * membership, open detail) goes upward through callbacks, and the busy flags passed in decide
 * which buttons are enabled.
 */
package com.obnetor.xfdm.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.obnetor.xfdm.core.ui.component.ButtonDefaults2
import com.obnetor.xfdm.core.ui.component.XfdmButton
import com.obnetor.xfdm.core.ui.component.XfdmButtonSize
import com.obnetor.xfdm.core.ui.component.XfdmBottomSheet
import com.obnetor.xfdm.core.ui.component.XfdmPageHeader
import com.obnetor.xfdm.core.ui.component.debouncedClickableNoIndication
import com.obnetor.xfdm.domain.model.payment.PaymentSupport
import com.obnetor.xfdm.domain.model.profile.ProfileOrderFilter
import com.obnetor.xfdm.domain.model.profile.ProfileOrderStatus

import app.profile.ProfileOrder
import app.profile.ProfileOrderCounts
import app.profile.ProfilePageData
import profiledata.isPendingWithText
import app.timeformat.TimeFormatter

import theme.AppShapes2
import theme.AppTheme
import theme.SpacingTokens

import icons.AppIcons

/**
 * Appends a space and the count only for positive values, so "Paid".withCount(3) gives "Paid 3",
 * while a count of 0 or less leaves the label unchanged; OrdersSection uses it for the tab labels.
 */
fun String.withCount(value: Int): String = if (value > 0) this + " " + value else this

// Seeds the orders state from the page data: the full first page for the unfiltered initial load,
// otherwise only the counts while none have been loaded yet.
fun applyOrdersPage(orders: ProfileOrdersUiState, page: ProfilePageData?): ProfileOrdersUiState {
    // A null page, or a page whose orders block is null, returns the state untouched.
    val data = page?.orders ?: return orders
    // The full page is taken only when the All filter is active, nothing is loading and no items
    // are held. Once items exist, or another filter is chosen, this function never replaces them
    // with page items, so a list fetched for a filter stays in place.
    return if (orders.selectedFilter == ProfileOrderFilter.All && !orders.isLoading && orders.items.isEmpty()) {
        orders.copy(
            counts = data.counts,
            items = data.items,
            total = data.total
        )
    } else if (orders.counts == ProfileOrderCounts.EMPTY) {
        orders.copy(counts = data.counts)
    } else {
        // Reached when the state already has items or counts that differ from EMPTY: the page is
        // ignored, including any newer counts it carries.
        orders
    }
}

/**
 * Draws one order in three parts: a header with the trade number and status, a middle row with the
 * icon, product, duration and payment method, time and price, and an action row that depends on
 * the status. selectedId is true when this order is the one currently being acted on, and it
 * affects only the cancel button; actionsEnabled gates every button. Pending orders get cancel and
 * continue-pay buttons, paid orders get sync and detail buttons, and any other status gets no
 * action row.
 */
@Composable
internal fun OrderCard(
    order: ProfileOrder,
    selectedId: Boolean,
    actionsEnabled: Boolean,
    onContinuePay: (tradeNo: String, payUrl: String) -> Unit,
    onCancelOrder: () -> Unit,
    onOpenDetail: () -> Unit,
    onSyncMembership: () -> Unit
) {
    val colors = AppTheme.extendedColors
    // Pending orders are highlighted in the theme's primary color; every other status uses the
    // muted text3 color.
    val statusColor = if (order.status == ProfileOrderStatus.Pending) MaterialTheme.colorScheme.primary else colors.text3
    val metaPrefix = if (order.paidAt != null) "" else ""
    // Shows the payment time when the order has one and falls back to the creation time for unpaid
    // orders.
    val metaTime = order.paidAt ?: order.createdAt
    SectionCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "${order.tradeNo}",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
                color = colors.text3
            )
            Text(
                text = order.status.orderStatusLabel(),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Bold,
                color = statusColor
            )
        }
        HorizontalDivider(
            modifier = Modifier.padding(vertical = SpacingTokens.medium),
            thickness = 0.8.dp,
            color = colors.strokeSub
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.medium),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A 52dp rounded badge filled with the vip1-to-vip2 gradient, holding a 24dp order
            // icon tinted with onMedia to stand out on that fill.
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(MaterialTheme.shapes.medium)
                    .background(Brush.linearGradient(listOf(colors.vip1, colors.vip2))),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    painter = painterResource(AppIcons.orderIcon()),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = colors.onMedia
                )
            }
            // weight(1f) lets the text column take the space left after the badge and the price
            // column. The single-line ellipsis on the product name keeps long names from pushing
            // the price off the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = order.productName,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold,
                    color = colors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // A null durationDays becomes an empty string, and the value is joined directly to
                // the payment method label with no separator.
                Text(
                    text = "${order.durationDays ?: ""}${PaymentSupport.payMethodLabel(order.payMethod)}",
                    modifier = Modifier.padding(top = SpacingTokens.small),
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.text3
                )
                // formatDateTimeString can return null; in that case only the prefix and a space
                // are printed.
                Text(
                    text = "$metaPrefix ${TimeFormatter.formatDateTimeString(metaTime) ?: ""}",
                    modifier = Modifier.padding(top = SpacingTokens.small),
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.text4
                )
            }

            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End
            ) {
                Text(
                    text = "${formatNumber(order.amount)}",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.ExtraBold,
                    color = colors.textPrimary
                )
                val originalPrice = order.originalPrice
                // The struck-through original price appears only when it exists and is strictly
                // above the paid amount. For example, an original price of 30 with an amount of 25
                // shows it, while 25 against 25 does not.
                if (originalPrice != null && originalPrice > order.amount) {
                    Text(
                        text = "${formatNumber(originalPrice)}",
                        style = MaterialTheme.typography.labelSmall,
                        textDecoration = TextDecoration.LineThrough,
                        color = colors.text4
                    )
                }
            }
        }
        when (order.status) {
            ProfileOrderStatus.Pending -> {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = SpacingTokens.medium),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Cancel is enabled only when the order allows cancelling, no action is
                    // running (actionsEnabled), and this card is not the busy one.
                    XfdmButton(
                        text = if (selectedId) "" else "",
                        onClick = onCancelOrder,
                        modifier = Modifier.testTag("profile_cancel_order"),
                        colors = ButtonDefaults2.outlined(),
                        size = XfdmButtonSize.Small,
                        enabled = order.canCancel && actionsEnabled && !selectedId,
                        iconRes = AppIcons.cancelIcon()
                    )
                    Spacer(Modifier.width(SpacingTokens.large))
                    // When payUrl is null the click does nothing; otherwise tradeNo and the URL go
                    // to onContinuePay. Whether the button is enabled depends on
                    // isPendingWithText, not on payUrl.
                    XfdmButton(
                        text = "",
                        onClick = { order.payUrl?.let { onContinuePay(order.tradeNo, it) } },
                        modifier = Modifier.testTag("profile_continue_pay"),
                        size = XfdmButtonSize.Small,
                        colors = ButtonDefaults2.outlined(),
                        enabled = order.isPendingWithText && actionsEnabled,
                        iconRes = AppIcons.payIcon()
                    )

                }

            }
            // Paid orders offer syncing the membership and opening the detail view; both buttons
            // follow only actionsEnabled.
            ProfileOrderStatus.Paid -> {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = SpacingTokens.medium),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    XfdmButton(
                        text = "同步会员状态",
                        onClick = onSyncMembership,
                        modifier = Modifier.testTag("profile_sync_membership"),
                        colors = ButtonDefaults2.outlined(),
                        enabled = actionsEnabled,
                        size = XfdmButtonSize.Small,
                        iconRes = AppIcons.syncIcon()
                    )
                    Spacer(Modifier.width(SpacingTokens.large))
                    XfdmButton(
                        text = "",
                        onClick = onOpenDetail,
                        modifier = Modifier.testTag("profile_order_detail"),
                        colors = ButtonDefaults2.outlined(),
                        size = XfdmButtonSize.Small,
                        enabled = actionsEnabled,
                        iconRes = AppIcons.detailIcon()
                    )

                }
            }
            else -> Unit
        }
    }
}

/**
 * A bottom sheet with a read-only summary of one order and, where they apply, cancel and
 * continue-pay actions. visible is fixed to true, so the caller shows the sheet by composing this
 * function and hides it by leaving it out; dismissal is only reported through onDismiss. The busy
 * flag disables only the cancel button here.
 */
@Composable
internal fun OrderDetailSheet(
    order: ProfileOrder,
    busy: Boolean,
    onContinuePay: (tradeNo: String, payUrl: String) -> Unit,
    onCancelOrder: () -> Unit,
    onDismiss: () -> Unit
) {
    val colors = AppTheme.extendedColors
    XfdmBottomSheet(
        visible = true,
        onDismissRequest = onDismiss,
        title = "",
        text = order.tradeNo,
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(SpacingTokens.large)) {
                Text(
                    text = order.productName,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = colors.textPrimary
                )
                Text(
                    text = order.status.orderStatusLabel(),
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (order.status == ProfileOrderStatus.Pending) MaterialTheme.colorScheme.primary else colors.text3
                )
                Text(
                    text = "${formatNumber(order.amount)}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.textPrimary
                )
                Text(
                    text = "${PaymentSupport.payMethodLabel(order.payMethod)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.text3
                )
                Text(
                    text = "${TimeFormatter.formatDateTimeString(order.createdAt) ?: ""}",
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.text3
                )
                // The payment time line appears only for orders that have a paidAt.
                if (order.paidAt != null) {
                    Text(
                        text = "${TimeFormatter.formatDateTimeString(order.paidAt) ?: ""}",
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.text3
                    )
                }
                // The expiry line appears only for pending orders with a non-blank expiresAt.
                if (order.status == ProfileOrderStatus.Pending && !order.expiresAt.isNullOrBlank()) {
                    Text(
                        text = "${TimeFormatter.formatDateTimeString(order.expiresAt) ?: ""}",
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.text3
                    )

                }
                // The action row is laid out only when at least one of its two buttons will be
                // shown.
                if (order.isPendingWithText || order.canCancel) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = SpacingTokens.medium),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        if (order.canCancel) {
                            XfdmButton(
                                text = if (busy) "" else "",
                                onClick = onCancelOrder,
                                size = XfdmButtonSize.Small,
                                colors = ButtonDefaults2.outlined(),
                                enabled = !busy,
                                iconRes = AppIcons.cancelIcon()
                            )
                        }
                        // The spacer sits inside this branch, so when there is no cancel button
                        // the pay button still has a leading gap. As on the card, a null payUrl
                        // makes the click do nothing.
                        if (order.isPendingWithText) {
                            Spacer(Modifier.width(SpacingTokens.large))
                            XfdmButton(
                                text = "",
                                onClick = { order.payUrl?.let { onContinuePay(order.tradeNo, it) } },
                                size = XfdmButtonSize.Small,
                                colors = ButtonDefaults2.outlined(),
                                iconRes = AppIcons.payIcon()
                            )
                        }
                    }

                }
            }
        })
}



/**
 * A horizontally scrolling row of text tabs identified by string ids; a tab counts as selected
 * when its id equals selected. Each tab keeps a 22x3dp bar under its label, painted with the brand
 * gradient when selected and transparent otherwise, so the bar's space is reserved in every tab.
 */
@Composable
internal fun OrderUnderlineTabRow(
    selected: String,
    tabs: List<Pair<String, String>>,
    onSelect: (String) -> Unit
) {
    val colors = AppTheme.extendedColors
    Row(
        modifier = Modifier
            .horizontalScroll(rememberScrollState())
            .padding(bottom = SpacingTokens.small),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.tight),
        verticalAlignment = Alignment.Top
    ) {
        tabs.forEach { (id, label) ->
            val isSelected = id == selected
            Column(
                modifier = Modifier.debouncedClickableNoIndication {
                    onSelect(id)
                },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = label,
                    modifier = Modifier.padding(bottom = SpacingTokens.large),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                    color = if (isSelected) colors.textPrimary else colors.text3
                )
                Box(
                    modifier = Modifier
                        .width(22.dp)
                        .height(3.dp)
                        .clip(AppShapes2.pill())
                        .background(
                            if (isSelected) Brush.horizontalGradient(colors.brandGradient)
                            else Brush.linearGradient(listOf(Color.Transparent, Color.Transparent))
                        )
                )
            }
        }
    }
}

/**
 * Builds the orders screen from state. busyTradeNo marks the one card whose cancel button is
 * locked, and busy disables actions on every card. Cancel reports the order's id, while detail and
 * sync report the whole order.
 */
@Composable
internal fun OrdersSection(
    orders: ProfileOrdersUiState,
    busyTradeNo: String?,
    busy: Boolean,
    onSelectFilter: (ProfileOrderFilter) -> Unit,
    onContinuePay: (tradeNo: String, payUrl: String) -> Unit,
    onCancelOrder: (tradeNo: String) -> Unit,
    onOpenDetail: (order: ProfileOrder) -> Unit,
    onSyncMembership: (order: ProfileOrder) -> Unit,
    onBackClick: () -> Unit
) {
    val colors = AppTheme.extendedColors
    val counts = orders.counts
    // Tab ids are the lowercase enum names, so Pending becomes "pending". The labels carry counts
    // through withCount, and the All tab has none.
    val statusTabs = listOf(
        ProfileOrderFilter.All to "",
        ProfileOrderFilter.Pending to "".withCount(counts.pending),
        ProfileOrderFilter.Paid to "".withCount(counts.paid),
        ProfileOrderFilter.Refunded to "".withCount(counts.refunded)
    ).map { it.first.name.lowercase() to it.second }
    Column(
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.medium),
        horizontalAlignment = Alignment.Start
    ) {
        XfdmPageHeader(
            title = "",
            onBackClick = onBackClick
        )
        // The selected id is built the same way as the tab ids. Clicks are mapped back by a
        // case-insensitive name match over ProfileOrderFilter.entries, falling back to All when an
        // id matches nothing.
        OrderUnderlineTabRow(
            selected = orders.selectedFilter.name.lowercase(),
            tabs = statusTabs,
            onSelect = { value ->
                onSelectFilter(
                    ProfileOrderFilter.entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
                        ?: ProfileOrderFilter.All
                )
            }
        )
        // A non-blank error is shown above the list without hiding any items the state still
        // holds.
        if (!orders.error.isNullOrBlank()) {
            Text(
                text = orders.error,
                style = MaterialTheme.typography.bodySmall,
                color = colors.danger
            )
        }
        // The empty state appears only once loading has finished. While loading with no items, the
        // else branch draws no cards but still shows the footer note.
        if (orders.items.isEmpty() && !orders.isLoading) {
            EmptyState("")
        } else {
            orders.items.forEach { order ->
                OrderCard(
                    order = order,
                    selectedId = busyTradeNo == order.id,
                    actionsEnabled = !busy,
                    onContinuePay = onContinuePay,
                    onCancelOrder = { onCancelOrder(order.id) },
                    onOpenDetail = { onOpenDetail(order) },
                    onSyncMembership = { onSyncMembership(order) }
                )
            }
            // This footer note is shown under the list whenever the empty state is not.
            Text(
                text = "仅展示近一年订单",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = SpacingTokens.large),
                style = MaterialTheme.typography.bodySmall,
                color = colors.text4,
                textAlign = TextAlign.Center
            )
        }
    }
}

/*
 * Stateless helpers that fold checkout and profile page data into the profile screen's UI state. A
 * checkout order becomes a profile order through a one-to-one status mapping, and is then merged
 * field by field into the orders list and into the open detail view. Page snapshots replace the
 * favorites and orders lists only when no filter or load is active; otherwise they refresh just
 * the summary or counts. Sections that failed in one page fetch can be filled in from a second
 * fetch.
 */
package com.obnetor.xfdm.feature.profile

import app.payment.CheckoutOrder
import app.profile.ProfileContinueWatchingItem
import app.profile.ProfileOrder
import app.profile.ProfilePageData
import com.obnetor.xfdm.domain.model.payment.CheckoutOrderStatus
import com.obnetor.xfdm.domain.model.profile.ProfileOrderFilter
import com.obnetor.xfdm.domain.model.profile.ProfileOrderStatus
import com.obnetor.xfdm.domain.model.profile.ProfileSection

internal object ProfileMappers {
    /**
     * Recognised captcha error codes get their own messages, and any other code falls through to
     * the last, generic message.
     */
    fun mapCaptchaError(raw: String): String =
        when (raw) {
            "captcha_misconfigured" -> "验证配置异常，请联系管理员"
            "captcha_unavailable" -> "验证服务暂时不可用，请稍后重试"
            "captcha_error" -> "验证数据异常，请重新验证"
            else -> "拼图未对齐，或验证已过期。请重新拖动完成验证。"
        }

    /**
     * Only the list item whose id matches is merged. detailOrder is merged only when it shows that
     * same order; otherwise it stays as it was, including when it is null.
     */
    fun updateOrderInState(
        state: ProfileOrdersUiState,
        order: ProfileOrder,
    ): ProfileOrdersUiState =
        state.copy(
            items =
                state.items.map { current ->
                    if (current.id != order.id) {
                        current
                    } else {
                        mergeOrderDetails(existing = current, incoming = order)
                    }
                },
            detailOrder =
                state.detailOrder?.takeIf { current ->
                    current.id == order.id
                }?.let { mergeOrderDetails(existing = it, incoming = order) }
                    ?: state.detailOrder,
        )

    fun insertItemIfAbsent(
        items: List<ProfileContinueWatchingItem>,
        item: ProfileContinueWatchingItem,
        index: Int,
    ): List<ProfileContinueWatchingItem> {
        // Duplicates are found by animeId, and the list is then returned unchanged. An index out
        // of range is clamped: index 7 on three items inserts at 3, the end, and index -2 inserts
        // at 0.
        if (items.any { it.animeId == item.animeId }) return items
        val targetIndex = index.coerceIn(0, items.size)
        return buildList(items.size + 1) {
            addAll(items)
            add(targetIndex, item)
        }
    }

    fun applyPageState(
        current: ProfileFavoritesUiState,
        page: ProfilePageData,
    ): ProfileFavoritesUiState {
        // Favorites are replaced only when no status filter is set and no load, load-more or
        // refresh is running, so a page snapshot cannot overwrite a filtered or in-flight list.
        // The summary is refreshed in either case.
        val shouldApplyFavorites =
            current.selectedStatus == null &&
                !current.isLoading &&
                !current.isLoadingMore &&
                !current.isRefreshing
        return if (shouldApplyFavorites) {
            current.copy(
                summary = page.favoriteSummary,
                items = page.favoriteItems,
                filteredTotal = page.favoriteSummary.total,
                hasMore = page.favoritesHasMore,
                error = null,
            )
        } else {
            current.copy(summary = page.favoriteSummary)
        }
    }

    fun applyFilterState(
        current: ProfileOrdersUiState,
        page: ProfilePageData,
    ): ProfileOrdersUiState {
        val orders = page.orders
        // Orders follow the same rule: items and total come from the page only under the All
        // filter with no load running, while counts are refreshed in every case.
        val shouldApplyOrders =
            current.selectedFilter == ProfileOrderFilter.All &&
                !current.isLoading
        return if (shouldApplyOrders) {
            current.copy(
                counts = orders.counts,
                items = orders.items,
                total = orders.total,
                error = null,
            )
        } else {
            current.copy(counts = orders.counts)
        }
    }

    fun toProfileOrder(order: CheckoutOrder): ProfileOrder =
        ProfileOrder(
            id = order.id,
            tradeNo = order.tradeNo,
            productName = order.productName.orEmpty().ifBlank { "会员" },
            durationDays = order.durationDays,
            amount = order.amount,
            null,
            payMethod = order.payMethod,
            status = order.status.toProfileOrderStatus(),
            createdAt = order.createdAt.orEmpty(),
            paidAt = order.paidAt,
            false,
            payUrl = order.payUrl,
            expiresAt = order.expiresAt,
            canCancel = order.canCancel,
        )

    /**
     * The when is an expression over every checkout status, so a new status stops compilation here
     * until it is mapped.
     */
    fun CheckoutOrderStatus.toProfileOrderStatus(): ProfileOrderStatus =
        when (this) {
            CheckoutOrderStatus.Pending -> ProfileOrderStatus.Pending
            CheckoutOrderStatus.Paid -> ProfileOrderStatus.Paid
            CheckoutOrderStatus.Expired -> ProfileOrderStatus.Expired
            CheckoutOrderStatus.Cancelled -> ProfileOrderStatus.Cancelled
            CheckoutOrderStatus.Refunded -> ProfileOrderStatus.Refunded
        }

    /**
     * status, payUrl and canCancel always come from incoming, so a null payUrl clears the old one.
     * The other fields keep the existing value when incoming is blank or null, or for amount when
     * it is not positive: incoming 0 with existing 30 gives 30.
     */
    fun mergeOrderDetails(
        existing: ProfileOrder,
        incoming: ProfileOrder,
    ): ProfileOrder =
        existing.copy(
            productName = incoming.productName.ifBlank { existing.productName },
            durationDays = incoming.durationDays ?: existing.durationDays,
            amount = incoming.amount.takeIf { it > 0 } ?: existing.amount,
            payMethod = incoming.payMethod ?: existing.payMethod,
            status = incoming.status,
            paidAt = incoming.paidAt ?: existing.paidAt,
            payUrl = incoming.payUrl,
            expiresAt = incoming.expiresAt ?: existing.expiresAt,
            canCancel = incoming.canCancel,
        )

    fun mergeSectionSlices(
        base: ProfilePageData,
        patch: ProfilePageData?,
    ): ProfilePageData {
        // base is returned unchanged when there is no patch or no section failed. Each failed
        // section is copied from patch on its own, and an Account failure restores only
        // presetAvatars.
        if (patch == null || base.failedSections.isEmpty()) return base
        var next = base
        if (ProfileSection.Orders in base.failedSections) {
            next = next.copy(orders = patch.orders)
        }
        if (ProfileSection.Verification in base.failedSections) {
            next = next.copy(examStatus = patch.examStatus)
        }
        if (ProfileSection.History in base.failedSections) {
            next = next.copy(continueWatching = patch.continueWatching)
        }
        if (ProfileSection.Favorites in base.failedSections) {
            next = next.copy(
                favoriteSummary = patch.favoriteSummary,
                favoriteItems = patch.favoriteItems,
            )
        }
        if (ProfileSection.Account in base.failedSections) {
            next = next.copy(presetAvatars = patch.presetAvatars)
        }
        return next
    }
}

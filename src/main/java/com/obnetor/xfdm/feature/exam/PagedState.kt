package com.obnetor.xfdm.feature.exam

internal sealed interface PagedState {
    data object Loading : PagedState
    data class Error(val code: String) : PagedState
    /**
     * isLoadingMore defaults to false, so a fresh Content shows no further page loading.
     */
    data class Content(
        val items: List<Any>,
        val hasMore: Boolean,
        val isLoadingMore: Boolean = false,
    ) : PagedState
}

package discover

/**
 * Query for the recently updated list: anime updated in the last [days] days, optionally of one
 * type or region, one page of pageSize items.
 */
data class AudioUpload(
    val days: Int = 7,
    val typeId: Int? = null,
    val region: String? = null,
    val page: Int = 1,
    val pageSize: Int = 60,
) {
    /** Clamps days to at least 1, page to at least 1 and pageSize to 1..100. */
    fun normalized(): AudioUpload = copy(
        days = days.coerceAtLeast(1),
        page = page.coerceAtLeast(1),
        pageSize = pageSize.coerceIn(1, 100),
    )
}

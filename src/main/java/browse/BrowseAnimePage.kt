/*
 * Pairs one page of BrowseAnime items with a total count that is kept separately from the list's
 * own size.
 */
package browse

data class BrowseAnimePage(
    val items: List<BrowseAnime>,
    val total: Long
)

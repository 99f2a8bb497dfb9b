/*
 * Enumerates six anime formats for browsing, with Other as the fallback entry.
 */
package com.obnetor.xfdm.domain.model.browse

enum class BrowseAnimeFormat {
    Tv,
    Movie,
    Ova,
    Oad,
    Web,
    Other
}

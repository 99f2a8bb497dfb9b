/*
 * Names the kinds of artwork image kept for offline use.
 */
package com.obnetor.xfdm.domain.model.download

enum class OfflineArtworkKind {
    Cover,
    Poster,
    Backdrop,
    Logo,
}

package com.obnetor.xfdm.feature.detail

import com.obnetor.xfdm.core.ui.component.CoverImage

/**
 * Either image may be null; nothing here requires one to be set.
 */
internal data class DetailHeroArtwork(
    val primary: CoverImage?,
    val fallback: CoverImage?,
    val usesBackdropScrim: Boolean,
)

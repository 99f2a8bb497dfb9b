/*
 * Holds a main and a backup hero asset, plus a scrim flag.
 */
package com.obnetor.xfdm.feature.detail

import com.obnetor.xfdm.core.ui.component.Asset

internal data class DetailHeroArtwork(
    val primary: Asset?,
    val fallback: Asset?,
    val usesBackdropScrim: Boolean,
)

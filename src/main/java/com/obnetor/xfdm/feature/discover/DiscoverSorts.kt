/*
 * Lists the sort choices offered on discover and converts between DiscoverSort and SageAnimeSort
 * in both directions.
 */
package com.obnetor.xfdm.feature.discover

import com.obnetor.xfdm.domain.model.discover.DiscoverSort
import com.obnetor.xfdm.domain.model.discover.SageAnimeSort

internal val sortOptions = listOf(
  DiscoverSort.Latest,
  DiscoverSort.Rating,
  DiscoverSort.Hottest,
  DiscoverSort.Comprehensive,
)

// All sort options except Hottest.
internal val basicSorts = listOf(DiscoverSort.Latest, DiscoverSort.Rating, DiscoverSort.Comprehensive)

/**
 * This when has no else branch, so adding a SageAnimeSort value stops compilation until it is
 * mapped here.
 */
internal fun SageAnimeSort.toDiscoverSort(): DiscoverSort = when (this) {
  SageAnimeSort.UpdatedAt -> DiscoverSort.Latest
  SageAnimeSort.Score -> DiscoverSort.Rating
  SageAnimeSort.CreatedAt -> DiscoverSort.Comprehensive
}

/**
 * Hottest has no Sage counterpart and falls to UpdatedAt, so Hottest converted to Sage and back
 * becomes Latest.
 */
internal fun DiscoverSort.toSageAnimeSort(): SageAnimeSort = when (this) {
  DiscoverSort.Rating -> SageAnimeSort.Score
  DiscoverSort.Comprehensive -> SageAnimeSort.CreatedAt
  else -> SageAnimeSort.UpdatedAt
}

/*
 * Describes one active discover chip by kind, label and optional value.
 */
package com.obnetor.xfdm.feature.discover

data class DiscoverActiveChip(
  val kind: DiscoverChipKind,
  val label: String,
  val value: String? = null,
)

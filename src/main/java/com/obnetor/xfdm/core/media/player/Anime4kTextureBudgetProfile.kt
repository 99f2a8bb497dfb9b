/*
 * Bundles a memory tier and device memory signals with per-chain texture byte budgets.
 */
package com.obnetor.xfdm.core.media.player

data class Anime4kTextureBudgetProfile(
  val tier: Anime4kMemoryTier,
  val memoryClassMib: Int,
  val lowRamDevice: Boolean,
  val systemLowMemory: Boolean,
  val anime4kRestoreBudgetBytes: Long,
  val anime4kFastBudgetBytes: Long,
)

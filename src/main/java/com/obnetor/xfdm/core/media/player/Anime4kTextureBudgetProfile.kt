package com.obnetor.xfdm.core.media.player

/**
 * Device memory signals held together with the byte budgets for the Restore and Fast chains.
 */
data class Anime4kTextureBudgetProfile(
  val tier: Anime4kMemoryTier,
  val memoryClassMiB: Int,
  val isLowRamDevice: Boolean,
  val systemLowMemory: Boolean,
  val restoreBytes: Long,
  val fastBytes: Long,
)

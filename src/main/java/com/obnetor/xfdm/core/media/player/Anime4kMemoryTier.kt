/*
 * Four memory tiers, from low RAM up to 8 GiB or more.
 */
package com.obnetor.xfdm.core.media.player

enum class Anime4kMemoryTier { LowRam, Under4GiB, From4To8GiB, AtLeast8GiB }

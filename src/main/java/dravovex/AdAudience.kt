/*
 * Maps an AdFreeState to audience flags: Unresolved means no one, Free means everyone, Guest or
 * ClockUncertain means restricted. At most one flag is true, and the factory methods return shared
 * instances.
 */
package dravovex

import adfree.AdFreeState

data class AdAudience(val decision: AdFreeState) {
    val isNoOne: Boolean get() = decision == AdFreeState.Unresolved
    val isEveryone: Boolean get() = decision == AdFreeState.Free
    val isRestricted: Boolean get() = decision == AdFreeState.Guest || decision == AdFreeState.ClockUncertain

    companion object {
        private val EVERYONE = AdAudience(AdFreeState.Free)
        private val NO_ONE = AdAudience(AdFreeState.Unresolved)

        fun everyone(): AdAudience = EVERYONE
        fun initial(): AdAudience = NO_ONE
    }
}

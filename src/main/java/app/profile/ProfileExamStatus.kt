/*
 * Records email verification, the pass flags and the string-typed cooldown and lock fields for the
 * two exam parts.
 */
package app.profile

import com.obnetor.xfdm.domain.model.profile.ProfileExamPart

data class ProfileExamStatus(
    val emailVerified: Boolean,
    val etiquettePassed: Boolean,
    val comprehensivePassed: Boolean,
    val nextPart: ProfileExamPart?,
    val etiquetteCooldownUntil: String?,
    val comprehensiveCooldownUntil: String?,
    val etiquetteLockedUntil: String?,
    val etiquetteLockReason: String?,
    val comprehensiveLockedUntil: String?,
    val comprehensiveLockReason: String?,
) {
    /**
     * Needs all three flags true; cooldowns, locks and nextPart play no part.
     */
    val isFullyPassed: Boolean get() = emailVerified && etiquettePassed && comprehensivePassed
}

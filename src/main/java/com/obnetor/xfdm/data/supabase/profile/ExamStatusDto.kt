/*
 * Holds one decoded exam-status response, mapping snake_case JSON keys onto properties for two
 * exam parts, etiquette and comprehensive. Cooldown and lock times stay as raw strings for callers
 * to parse.
 */
package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys still decode: an empty object {} yields ok false,
 * all flags false and every string null.
 */
@Serializable
data class ExamStatusDto(
    val ok: Boolean = false,
    @SerialName("email_verified")
    val emailVerified: Boolean = false,
    @SerialName("etiquette_passed")
    val etiquettePassed: Boolean = false,
    @SerialName("comprehensive_passed")
    val comprehensivePassed: Boolean = false,
    @SerialName("next_part")
    val nextPart: String? = null,
    @SerialName("etiquette_cooldown_until")
    val etiquetteCooldownUntil: String? = null,
    @SerialName("comprehensive_cooldown_until")
    val comprehensiveCooldownUntil: String? = null,
    @SerialName("etiquette_locked_until")
    val etiquetteLockedUntil: String? = null,
    @SerialName("etiquette_lock_reason")
    val etiquetteLockReason: String? = null,
    @SerialName("comprehensive_locked_until")
    val comprehensiveLockedUntil: String? = null,
    @SerialName("comprehensive_lock_reason")
    val comprehensiveLockReason: String? = null,
)

/*
 * Immutable snapshot of privacy acceptance, runtime config, optional lease, audience, and when it
 * was evaluated.
 */
package dravovex

import com.obnetor.xfdm.domain.model.ad.AdFreeLease
import java.time.Instant

data class AdAccessState(
    val privacyPolicyAccepted: Boolean,
    val runtimeConfig: AndroidAdRuntimeConfig,
    val lease: AdFreeLease?,
    val evaluatedAt: Instant,
    val adAudience: AdAudience,
)

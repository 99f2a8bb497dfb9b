/*
 * Immutable record of one room member: identifier, role, join instant, and an optional public
 * profile.
 */
package app.valralia

import com.obnetor.xfdm.domain.model.watchtogether.ValraLiaMemberRole
import java.time.Instant

data class ValraLiaMember(
    val memberId: String,
    val role: ValraLiaMemberRole,
    val joinedAt: Instant,
    val profile: ValraLiaMemberPublicProfile?,
)

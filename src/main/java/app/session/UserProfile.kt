package app.session

import java.time.Instant
import java.util.UUID

/**
 * 用户档案。[avatarLocalUri] 不为空时优先于 [avatarUrl] 显示。
 * [vipIsPermanent] 终身 VIP 标志：为真时忽略 [vipExpiresAt] 恒视为有效。
 */
data class UserProfile(
    val id: UUID,
    val email: String?,
    val username: String,
    val displayName: String?,
    val avatarUrl: String?,
    val needsEmailSetup: Boolean,
    val emailVerifiedAt: Instant?,
    val vipExpiresAt: Instant?,
    val vipIsPermanent: Boolean = false,
    val usernameChangedAt: Instant?,
    val needsUsernameChange: Boolean,
    val avatarLocalUri: String? = null,
)

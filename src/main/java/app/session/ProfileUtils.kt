package app.session

import java.time.Instant

/** 头像显示：优先本地图片，其次远端 URL，皆无则为 null。 */
fun UserProfile.resolveAvatar(): String? = avatarLocalUri ?: avatarUrl

/**
 * VIP 是否有效。[vipIsPermanent] 为真恒 true；否则 [vipExpiresAt] 晚于 [now] 才有效。
 */
fun isVipActive(vipIsPermanent: Boolean, vipExpiresAt: Instant?, now: Instant): Boolean {
    if (vipIsPermanent) return true
    val expiresAt = vipExpiresAt ?: return false
    // isAfter is strict, so an expiry equal to now is already inactive.
    return expiresAt.isAfter(now)
}

/*
 * Turns the watch-together UI snapshot into chat UI state, and holds the small text helpers the
 * chat view uses. toChatState returns null unless the room is open, has a playback snapshot and is
 * not closed for an invalid request. Otherwise it maps each chat item to a row and looks up author
 * names and avatars through resolveAuthor. The banner, send-gate, counter, status, hint and badge
 * helpers keep no state and only read their arguments, TextValidator and the shared formatter.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import app.valralia.TextValidator
import app.valralia.ValraLiaMember
import app.valralia.ValraLiaState
import com.obnetor.xfdm.domain.model.watchtogether.WatchTogetherError
import com.obnetor.xfdm.domain.usecase.watchtogether.ConnectionState
import com.obnetor.xfdm.domain.usecase.watchtogether.ValraLiaChatItem
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** 聊天行到 UI 状态的纯映射。 */
internal object ValraLiaChatMapper {

    private val timeFormat = DateTimeFormatter.ofPattern("")

    fun toChatState(
        snapshot: WatchTogetherUiState,
        maxMembers: Int = 4,
        zone: ZoneId = ZoneId.systemDefault(),
    ): ValraLiaChatUi? {
        // Each early return hides the chat entirely, which is different from a banner.
        if (snapshot.isRoomClosed()) return null
        val chat = snapshot.playbackSnapshot ?: return null
        val open = snapshot.room?.snapshot as? ValraLiaState.ValraLiaOpen ?: return null
        val connection = chat.connection
        // Only a closure with InvalidRequest removes the chat; a connection closed for any other
        // reason still renders, and bannerFor then shows the unavailable banner.
        if (connection is ConnectionState.Closed && connection.error == WatchTogetherError.InvalidRequest) {
            return null
        }

        // If two members share an id, the later one in the list wins.
        val membersById = open.members.associateBy { it.memberId }
        val rows = chat.items.mapNotNull { item ->
            when (item) {
                is ValraLiaChatItem.Gap -> ValraLiaChatRow.Gap(key = item.dedupKey)
                is ValraLiaChatItem.Message -> {
                    val member = resolveAuthor(membersById, snapshot, item.memberId)
                    val isMine = item.mine
                    // Own messages carry no display name, but they still get the resolved avatar.
                    val name = if (isMine) "" else member.first
                    // Both host and left are judged only against the current members, so a
                    // departed host loses the host mark.
                    val inMembers = item.memberId != null && membersById.containsKey(item.memberId)
                    val isHost = inMembers && item.memberId == open.hostMemberId
                    // 发送者不在快照 members 中 → 视为已离开。
                    val left = !isMine && !inMembers
                    ValraLiaChatRow.Message(
                        key = item.dedupKey,
                        messageId = item.messageId,
                        mine = isMine,
                        name = name,
                        avatarUrl = member.second,
                        isHost = isHost,
                        left = left,
                        time = item.sentAt?.let { formatTime(it, zone) },
                        text = item.text,
                        delivery = item.delivery,
                        failure = item.failure,
                        retryable = item.canRetry,
                    )
                }
            }
        }.toList()

        // The echo name is resolved the same way as message authors, so it can come from a cached
        // profile.
        val echo = snapshot.localUser?.let { local ->
            ValraLiaChatEchoUi(
                key = local.id,
                name = resolveAuthor(membersById, snapshot, local.memberId).first,
                text = local.text,
            )
        }

        // canSend here reflects only the connection; the cooldown and draft checks are in
        // canSend(draft, …).
        return ValraLiaChatUi(
            connection = connection,
            rows = rows,
            canSend = chat.isConnected,
            cooldownUntilMs = chat.cooldownUntilMs,
            memberCount = open.members.size,
            echo = echo,
            // The view model counts unread messages in memberCount (cleared while suspended).
            unread = snapshot.memberCount,
            maxMembers = maxMembers,
        )
    }

    /**
     * Prefers the live member's profile and falls back to knownMemberProfiles. An author who has
     * left but was seen before keeps their name and avatar. A blank name is normalised and never
     * returned as whitespace.
     */
    private fun resolveAuthor(
        membersById: Map<String, ValraLiaMember>,
        snapshot: WatchTogetherUiState,
        memberId: String?,
    ): Pair<String, String?> {
        val member = memberId?.let { membersById[it] }
        val profile = member?.profile?.let {
            ValraLiaMemberProfile(it.displayName, it.avatarUrl)
        } ?: memberId?.let { snapshot.knownMemberProfiles[it] }
        val name = profile?.displayName?.takeIf { it.isNotBlank() }
        return (name ?: "") to profile?.avatarUrl
    }

    /**
     * Converts to the given zone before formatting with the shared formatter.
     */
    fun formatTime(instant: Instant, zone: ZoneId): String =
        timeFormat.format(instant.atZone(zone))

    /** 横幅：连接类在前，冷却在后。冷却结束 → null。 */
    fun bannerFor(connection: ConnectionState, cooldownMs: Long): CooldownBanner? = when {
        // Connection states win over the cooldown: while Reconnecting with cooldownMs 5, the
        // reconnect banner shows. The cooldown value is put into the text exactly as passed.
        connection == ConnectionState.Connecting ->
            CooldownBanner("正在连接房间聊天…", ValraLiaChatBannerTone.Neutral)
        connection == ConnectionState.Reconnecting ->
            CooldownBanner("聊天连接中断，正在重连。断线期间的消息不会补发", ValraLiaChatBannerTone.Warning)
        connection is ConnectionState.Closed ->
            CooldownBanner("房间聊天暂不可用，播放同步不受影响", ValraLiaChatBannerTone.Neutral)
        cooldownMs > 0 ->
            CooldownBanner("发送太频繁，${cooldownMs} 秒后可以再发", ValraLiaChatBannerTone.Warning)
        else -> null
    }

    /** 冷却中 / 未连接 / 文本校验不通过时不可发送。 */
    fun canSend(draft: String, connected: Boolean, cooldownMs: Long): Boolean =
        connected && cooldownMs == 0L &&
            TextValidator.validate(draft) == TextValidator.ValidationResult.Valid

    /** 字数计数角标阈值：>180 显示 `n/200`。 */
    fun counterText(draft: String): String? {
        // Counts code points, so a character outside the BMP such as an emoji counts once, not
        // twice.
        val length = TextValidator.codePointLength(draft)
        // Example: 181 code points gives "181/200", and 180 gives null.
        return if (length > 180) "$length/200" else null
    }

    /** 失败行说明；非限流且不可重试 → "未送出，聊天不可用"。 */
    fun statusText(row: ValraLiaChatRow.Message): String = when {
        // RateLimited is checked first, so a rate-limited row gets this text whatever its
        // retryable flag.
        row.failure == WatchTogetherError.RateLimited -> "发送太频繁，未送出"
        !row.retryable -> "未送出，聊天不可用"
        else -> ""
    }

    /**
     * The hint changes only with whether anyone else is in the room.
     */
    fun hintText(hasOthers: Boolean): String =
        if (hasOthers) "和房间里的人聊聊…" else ""

    /** 角标计数：>99 → "99+"。 */
    fun badgeCount(count: Int): String = if (count > 99) "99+" else count.toString()
}

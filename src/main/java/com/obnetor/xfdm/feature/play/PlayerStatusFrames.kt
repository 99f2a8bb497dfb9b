/*
 * Chooses and draws the status overlay that covers the video player while playback cannot start
 * yet. It covers loading, access-gate problems, stream errors, exam gating and failed detail
 * loads. PlayerStatusFrame is the entry point and branches on the detail status first, then on the
 * play URL, an access-gate state and the stream result. Access-gate and loading cases become a
 * ProtectionPresentation value that PlaybackStatusPresentationFrame lays out under the player top
 * chrome. Simpler cases are built from the FrameShell, FrameText and button pieces.
 * shouldShowStatusFrame mirrors the same conditions so callers can decide whether to place the
 * overlay at all.
 */
package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import app.brasanex.StreamResult
import icons.AppIcons
import theme.AppTheme
import theme.SpacingTokens

/**
 * Dims its area with the media scrim and centres a scrollable column for the caller's content,
 * measuring its own height to choose spacing.
 */
@Composable
private fun FrameShell(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    BoxWithConstraints(
        modifier.background(AppTheme.colors.mediaScrim.copy(alpha = 0.82f)),
        contentAlignment = Alignment.Center,
    ) {
        // Tighter spacing when the available height is short.
        val compact = maxHeight < 240.dp
        // The vertical scroll keeps the icon, text and button reachable when the frame is shorter
        // than its content. For example, a 200dp-tall frame is compact, so it gets medium vertical
        // padding and mediumLarge gaps instead of extraLarge and large.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(
                    horizontal = SpacingTokens.large,
                    vertical = if (compact) SpacingTokens.medium else SpacingTokens.extraLarge,
                ),
            verticalArrangement = Arrangement.spacedBy(if (compact) SpacingTokens.mediumLarge else SpacingTokens.large),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            content()
        }
    }
}

/**
 * A primary line is fully opaque, SemiBold and uses titleMedium; a secondary line uses Normal
 * weight, bodyMedium and 0.85 alpha. Both are centred and capped at 360dp wide so long messages
 * wrap.
 */
@Composable
private fun FrameText(text: String, primary: Boolean = false) =
    Text(
        text,
        color = AppTheme.colors.onMedia.copy(alpha = if (primary) 1f else 0.85f),
        fontWeight = if (primary) FontWeight.SemiBold else FontWeight.Normal,
        style = if (primary) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyMedium,
        textAlign = TextAlign.Center,
        modifier = Modifier.widthIn(max = 360.dp),
    )

/**
 * A muted line at 0.78 alpha for detail under a FrameText, with the same 360dp width cap and
 * centring.
 */
@Composable
private fun FrameSubtext(text: String) =
    Text(
        text,
        color = AppTheme.colors.onMedia.copy(alpha = 0.78f),
        style = MaterialTheme.typography.bodyMedium,
        textAlign = TextAlign.Center,
        modifier = Modifier.widthIn(max = 360.dp),
    )

@Composable
private fun FrameWarningIcon() = FrameIcon(AppIcons.warningIcon())

/**
 * Draws a drawable resource at the huge spacing size, tinted to onMedia at 0.7 alpha. It has no
 * content description, so accessibility services skip it.
 */
@Composable
private fun FrameIcon(iconRes: Int) = Icon(
    painterResource(iconRes),
    contentDescription = null,
    tint = AppTheme.colors.onMedia.copy(alpha = 0.7f),
    modifier = Modifier.size(SpacingTokens.huge),
)

@Composable
private fun FrameLockIcon() = FrameIcon(AppIcons.lockIcon())

/**
 * A pill-shaped primary action filled with the brand gradient. The box enforces the touch-target
 * minimum height, and its clip comes before the click modifier so the ripple stays inside the
 * pill.
 */
@Composable
private fun FrameGradientButton(text: String, onClick: () -> Unit) {
    val colors = AppTheme.colors
    // If the theme's brand gradient has fewer than two colours, a gradient of two identical
    // primary colours is used instead, because a gradient brush needs at least two colours. The
    // testTag is shared with FrameOutlineButton, so tests find whichever action button the frame
    // shows.
    Box(
        Modifier
            .heightIn(min = SpacingTokens.touchTarget)
            .clip(CircleShape)
            .background(Brush.horizontalGradient(colors = colors.brandGradient.takeIf { it.size >= 2 } ?: listOf(MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.primary)))
            .clickable(role = Role.Button, onClick = onClick)
            .testTag("player-status-action")
            .padding(horizontal = SpacingTokens.extraLarge, vertical = SpacingTokens.mediumLarge),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = colors.textOnBrand, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold) }
}

/**
 * A secondary pill action with only a thin translucent outline and no fill. It uses the same
 * minimum touch height and test tag as the gradient button, with less horizontal padding.
 */
@Composable
private fun FrameOutlineButton(text: String, onClick: () -> Unit) {
    val colors = AppTheme.colors
    Box(
        Modifier
            .heightIn(min = SpacingTokens.touchTarget)
            .clip(CircleShape)
            .border(1.dp, colors.onMedia.copy(alpha = 0.30f), CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .testTag("player-status-action")
            .padding(horizontal = SpacingTokens.large, vertical = SpacingTokens.mediumLarge),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = colors.onMedia, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold) }
}

/**
 * Lays out the text and controls of a presentation: title, then the optional explanation, meta
 * chip, action button and links, each drawn only when its field is non-null. In compact mode
 * everything is start-aligned with a titleLarge heading; otherwise it is centred with titleSmall.
 */
@Composable
private fun ProtectionDetails(
    presentation: ProtectionPresentation,
    compact: Boolean,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(if (compact) SpacingTokens.mediumLarge else SpacingTokens.small),
        horizontalAlignment = if (compact) Alignment.Start else Alignment.CenterHorizontally,
    ) {
        Text(
            presentation.title,
            color = AppTheme.colors.onMedia,
            style = if (compact) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
            textAlign = if (compact) TextAlign.Start else TextAlign.Center,
        )
        presentation.explanation?.let {
            Text(
                it,
                color = AppTheme.colors.onMedia.copy(alpha = if (compact) 0.80f else 0.76f),
                style = if (compact) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodySmall,
                textAlign = if (compact) TextAlign.Start else TextAlign.Center,
                modifier = Modifier.widthIn(max = 430.dp),
            )
        }
        presentation.meta?.let {
            Text(
                it,
                color = AppTheme.colors.onMedia.copy(alpha = .90f),
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier
                    .clip(CircleShape)
                    .background(AppTheme.colors.onMedia.copy(alpha = .10f))
                    .padding(horizontal = SpacingTokens.medium, vertical = SpacingTokens.small),
            )
        }
        // With an action label but no onAction, the button still renders and does nothing when
        // tapped.
        presentation.action?.let {
            FrameGradientButton(it, presentation.onAction ?: {})
        }
        // Links are drawn only in compact mode and only when both are present. A presentation with
        // one link shows none, and the centred non-compact layout never shows links.
        if (compact && presentation.firstLink != null && presentation.secondLink != null) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                ProtectionTextLink(presentation.firstLink)
                Text(
                    "·",
                    color = AppTheme.colors.onMedia.copy(alpha = .28f),
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(horizontal = SpacingTokens.small),
                )
                ProtectionTextLink(presentation.secondLink)
            }
        }
    }
}

/**
 * A borderless tappable label sized to at least the touch target height, so short link text is
 * still easy to hit.
 */
@Composable
private fun ProtectionTextLink(link: ProtectionLink) {
    Box(
        Modifier
            .heightIn(min = SpacingTokens.touchTarget)
            .clip(CircleShape)
            .clickable(role = Role.Button, onClick = link.onClick)
            .padding(horizontal = SpacingTokens.small),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            link.label,
            color = AppTheme.colors.onMedia.copy(alpha = .74f),
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Draws a haloed circular badge around the presentation icon, scaled from base. For base 72dp, the
 * glow box is 115.2dp, the disc 72dp and the icon 31.68dp.
 */
@Composable
private fun TrustMedallion(presentation: ProtectionPresentation, base: Dp) {
    // With no icon the medallion draws nothing at all, which keeps callers free of their own null
    // check.
    presentation.icon ?: return
    // The tone picks the accent: Brand uses the theme primary colour and Warning uses the theme's
    // score colour. The glow, disc fill, border and icon tint all derive from it at different
    // alphas.
    val tone = when (presentation.tone) {
        ProtectionTone.Brand -> MaterialTheme.colorScheme.primary
        ProtectionTone.Warning -> AppTheme.colors.score
    }
    Box(
        Modifier.size(1.6f * base),
        contentAlignment = Alignment.Center,
    ) {
        // The radial gradient fades the accent from 0.38 alpha to fully transparent across the
        // outer box, producing a soft glow behind the disc.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.radialGradient(listOf(tone.copy(alpha = .38f), tone.copy(alpha = 0f))),
                    CircleShape,
                )
        )
        Box(
            Modifier
                .size(base)
                .clip(CircleShape)
                .background(tone.copy(alpha = .16f))
                .border(1.dp, tone.copy(alpha = .44f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painterResource(presentation.icon),
                contentDescription = null,
                tint = tone,
                modifier = Modifier.size(0.44f * base),
            )
        }
    }
}

/**
 * Turns an AccessGateState into a ProtectionPresentation, wiring the caller's callbacks into its
 * action and links, then hands it to PlaybackStatusPresentationFrame together with the player
 * chrome arguments.
 */
@Composable
private fun PlaybackProtectionFrame(
    accessState: AccessGateState,
    onRetry: () -> Unit,
    onExit: () -> Unit,
    onUpdate: () -> Unit,
    onReport: (String) -> Unit,
    onCopy: (AccessGateState) -> Unit,
    onShowEpisodes: () -> Unit,
    onServiceStatus: () -> Unit,
    wideLayout: Boolean,
    playerTitle: String,
    playerSubtitle: String,
    modifier: Modifier = Modifier,
    showReady: Boolean = false,
    onReadyTap: () -> Unit = {},
) {
    // Each state gets fixed copy, an icon, a tone and usually a primary action. The first link
    // passes a fixed reason string to onReport, except in ServiceUnavailable, where it opens the
    // service status. The second link either exits (UpdateRequired) or copies diagnostics for the
    // current state.
    val presentation = when (accessState) {
        is AccessGateState.UpdateRequired -> ProtectionPresentation(
            title = "需要更新客户端",
            explanation = "当前版本已不再支持，更新到最新版继续使用。",
            meta = recommendedVersionText(accessState.minimumVersionCode),
            icon = AppIcons.updateIcon(),
            tone = ProtectionTone.Brand,
            action = "立即更新",
            onAction = onUpdate,
            firstLink = ProtectionLink("为什么需要更新") { onReport("安全播放需要最新的客户端校验能力") },
            secondLink = ProtectionLink("退出播放", onExit),
        )
        AccessGateState.IntegrityRequired -> ProtectionPresentation(
            title = "暂时无法验证当前客户端",
            explanation = "请确认应用来自官方渠道且下载完整。",
            icon = AppIcons.integrityIcon(),
            tone = ProtectionTone.Warning,
            action = "重新验证",
            onAction = onRetry,
            firstLink = ProtectionLink("为什么会出现这个提示") { onReport("客户端完整性校验未通过") },
            secondLink = ProtectionLink("复制诊断信息") { onCopy(accessState) },
        )
        AccessGateState.VerificationUnavailable -> ProtectionPresentation(
            title = "暂时无法完成客户端验证",
            explanation = "当前设备暂时无法读取安装信息，请稍后重试。",
            icon = AppIcons.clientIcon(),
            tone = ProtectionTone.Brand,
            action = "重新验证",
            onAction = onRetry,
            firstLink = ProtectionLink("为什么会出现这个提示") { onReport("客户端安装信息暂时不可用") },
            secondLink = ProtectionLink("复制诊断信息") { onCopy(accessState) },
        )
        AccessGateState.ClientSessionUnavailable -> ProtectionPresentation(
            title = "连接已断开",
            icon = AppIcons.clientIcon(),
            tone = ProtectionTone.Brand,
            action = "重试",
            onAction = onRetry,
            firstLink = ProtectionLink("为什么会出现这个提示") { onReport("安全会话已过期或网络出现波动") },
            secondLink = ProtectionLink("复制诊断信息") { onCopy(accessState) },
        )
        AccessGateState.ServiceUnavailable -> ProtectionPresentation(
            title = "播放服务暂时不可用",
            icon = AppIcons.warningIcon(),
            tone = ProtectionTone.Warning,
            action = "重试",
            onAction = onRetry,
            firstLink = ProtectionLink("查看服务状态", onServiceStatus),
            secondLink = ProtectionLink("复制诊断信息") { onCopy(accessState) },
        )
        // Refreshing has no icon, action or links. Because its icon is null,
        // PlaybackStatusPresentationFrame shows the loading indicator layout instead of a
        // medallion.
        AccessGateState.Refreshing -> ProtectionPresentation(
            title = "正在验证安全环境",
            explanation = "正在为你建立安全播放连接，马上就好…",
            icon = null,
            tone = ProtectionTone.Brand,
        )
    }
    PlaybackStatusPresentationFrame(
        presentation = presentation,
        onExit = onExit,
        onShowEpisodes = onShowEpisodes,
        wideLayout = wideLayout,
        title = playerTitle,
        subtitle = playerSubtitle,
        modifier = modifier,
        showReady = showReady,
        onReadyTap = onReadyTap,
    )
}

/**
 * Full-screen frame that keeps the player top chrome visible and shows a presentation in one of
 * three layouts. A null icon gives a loading indicator with text below it; a non-null icon gives a
 * medallion beside the details on wide layouts or above them otherwise.
 */
@Composable
private fun PlaybackStatusPresentationFrame(
    presentation: ProtectionPresentation,
    onExit: () -> Unit,
    onShowEpisodes: () -> Unit,
    wideLayout: Boolean,
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    showReady: Boolean = false,
    onReadyTap: () -> Unit = {},
) {
    // The chrome offset is passed to the loading indicator and also used to place the text under
    // it, so both stay consistent below the top bar.
    val videoTopInset = chromeOffset(wideLayout)
    Box(
        modifier = modifier.background(Brush.linearGradient(colors = AppTheme.colors.heroGradient)),
        contentAlignment = Alignment.TopStart,
    ) {
        // The hero gradient is painted first and then dimmed by this 0.82 alpha scrim layer, so it
        // only tints the dark backdrop.
        Box(
            Modifier
                .fillMaxSize()
                .background(AppTheme.colors.mediaScrim.copy(alpha = .82f))
        )
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The chrome's back button maps to onExit. Its own vertical gradient fades from 0.60
            // alpha to transparent so the title stays readable over the backdrop.
            PlayerTopChrome(
                title = title,
                subtitle = subtitle,
                wideLayout = wideLayout,
                onBack = onExit,
                onOpenEpisodes = onShowEpisodes,
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                AppTheme.colors.mediaScrim.copy(alpha = .60f),
                                AppTheme.colors.mediaScrim.copy(alpha = 0f),
                            ),
                        ),
                    ),
                showReady = showReady,
                onReadyTap = onReadyTap,
            )
            if (presentation.icon == null) {
                BoxWithConstraints(Modifier.fillMaxSize()) {
                    VideoLoadingIndicator(
                        modifier = Modifier.align(Alignment.Center),
                        contentTopInset = videoTopInset,
                    )
                    // The top padding places the text just below the vertical middle, pushed down
                    // by half the chrome inset plus a medium gap. For a 400dp height and a 56dp
                    // inset, the text starts at 200 + 28dp + medium.
                    Column(
                        verticalArrangement = Arrangement.spacedBy(SpacingTokens.small),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .fillMaxWidth()
                            .padding(
                                start = SpacingTokens.large,
                                top = maxHeight / 2 + (videoTopInset / 2) + SpacingTokens.medium,
                                end = SpacingTokens.large,
                            ),
                    ) {
                        Text(
                            presentation.title,
                            color = AppTheme.colors.onMedia,
                            style = if (wideLayout) MaterialTheme.typography.titleSmall else MaterialTheme.typography.labelLarge,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                        )
                        presentation.explanation?.let {
                            Text(
                                it,
                                color = AppTheme.colors.onMedia.copy(alpha = .76f),
                                style = MaterialTheme.typography.bodySmall,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.widthIn(max = 430.dp),
                            )
                        }
                    }
                }
            } else if (wideLayout) {
                Row(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .widthIn(max = 620.dp)
                        .padding(horizontal = SpacingTokens.touchTarget, vertical = SpacingTokens.huge),
                    horizontalArrangement = Arrangement.spacedBy(SpacingTokens.huge),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TrustMedallion(presentation, 72.dp)
                    ProtectionDetails(presentation, compact = true, modifier = Modifier.weight(1f))
                }
            } else {
                // The narrow layout stacks a 40dp medallion above centred, non-compact details, so
                // the two text links are not shown here.
                Column(
                    verticalArrangement = Arrangement.spacedBy(SpacingTokens.small),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .fillMaxWidth()
                        .padding(horizontal = SpacingTokens.large, vertical = SpacingTokens.small),
                ) {
                    TrustMedallion(presentation, 40.dp)
                    ProtectionDetails(presentation, compact = false)
                }
            }
        }
    }
}

/**
 * A label paired with the click handler for a text link under the details.
 */
private data class ProtectionLink(
    val label: String,
    val onClick: () -> Unit,
)

/**
 * Selects the accent colour family used by TrustMedallion.
 */
private enum class ProtectionTone { Brand, Warning }

/**
 * Everything a status frame can show. A null icon switches PlaybackStatusPresentationFrame to its
 * loading layout, and each other nullable field simply omits its element.
 */
private data class ProtectionPresentation(
    val icon: Int?,
    val tone: ProtectionTone,
    val title: String,
    val explanation: String? = null,
    val meta: String? = null,
    val action: String? = null,
    val onAction: (() -> Unit)? = null,
    val firstLink: ProtectionLink? = null,
    val secondLink: ProtectionLink? = null,
)

/**
 * Formats a packed version code as major.minor.patch. Major is the part above ten million, minor
 * takes the next two digits, patch the next two, and the last three digits are dropped. For
 * example, 10203000 gives 1, 203000 / 100000 = 2, and 3000 / 1000 = 3, so the result is v1.2.3.
 */
private fun recommendedVersionText(minimumVersionCode: Int?): String {
    /**
     * A missing or non-positive code falls back to the generic request to install the latest
     * version.
     */
    if (minimumVersionCode == null || minimumVersionCode <= 0) {
        return "需要安装最新版本"
    }
    val major = minimumVersionCode / 10_000_000
    val minor = (minimumVersionCode % 10_000_000) / 100_000
    val patch = (minimumVersionCode % 100_000) / 1_000
    /**
     * Codes below ten million have major 0, which gives the same generic text rather than a v0
     * version.
     */
    if (major <= 0) {
        return "需要安装最新版本"
    }
    return "建议版本 v$major.$minor.$patch 或更高"
}

/**
 * Returns false only when nothing would cover the player: a Ready stream with a URL in any detail
 * status, or a Loaded detail with a URL. Every other combination returns true, matching where
 * PlayerStatusFrame draws something.
 */
internal fun shouldShowStatusFrame(
    detailStatus: DetailStatus,
    streamResult: StreamResult?,
    playUrl: String?,
): Boolean {
    if (streamResult is StreamResult.Ready && playUrl != null) {
        return false
    }
    return when (detailStatus) {
        DetailStatus.Loading -> true
        DetailStatus.ExamGate -> true
        DetailStatus.Empty -> true
        is DetailStatus.Failed -> true
        DetailStatus.Loaded -> playUrl == null
    }
}

/**
 * Public entry that draws the overlay for the current state. accessState defaults to a conversion
 * of the stream result and stays null when there is no stream result. onExit defaults to
 * onOpenEpisodes, so leaving falls back to the episode list.
 */
@Composable
fun PlayerStatusFrame(
    detailStatus: DetailStatus,
    streamResult: StreamResult?,
    accessState: AccessGateState? = streamResult?.let { toAccessGateState(it) },
    playUrl: String?,
    onRetry: () -> Unit,
    onOpenExam: () -> Unit,
    onOpenEpisodes: () -> Unit,
    onExit: () -> Unit = onOpenEpisodes,
    onUpdate: () -> Unit = {},
    onReport: (String) -> Unit = {},
    onCopy: (AccessGateState) -> Unit = {},
    onShowEpisodes: () -> Unit = {},
    onServiceStatus: () -> Unit = {},
    wideLayout: Boolean = false,
    playerTitle: String = "播放",
    playerSubtitle: String = "",
    showReady: Boolean = false,
    onReadyTap: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    when (detailStatus) {
        // Loading and a Loaded detail with no stream result yet share this presentation. Its icon
        // is null, so both show the loading-indicator layout under the chrome.
        DetailStatus.Loading -> PlaybackStatusPresentationFrame(
            presentation = ProtectionPresentation(
                icon = null,
                tone = ProtectionTone.Brand,
                title = "正在准备播放",
                explanation = "正在获取当前剧集的播放地址，马上就好…",
            ),
            onExit = onExit,
            onShowEpisodes = onShowEpisodes,
            wideLayout = wideLayout,
            title = playerTitle,
            subtitle = playerSubtitle,
            modifier = modifier,
            showReady = showReady,
            onReadyTap = onReadyTap,
        )
        DetailStatus.Loaded -> {
            // Once a URL exists the player shows the video and this composable emits nothing. The
            // check runs before the access-gate and stream checks, so a URL wins over any error
            // state.
            if (playUrl != null) {
                return
            }
            // An access-gate state takes priority over the stream result's own branch, so a gated
            // stream shows the protection frame instead of the generic error frames.
            if (accessState != null) {
                PlaybackProtectionFrame(accessState, onRetry, onExit, onUpdate, onReport, onCopy, onShowEpisodes, onServiceStatus, wideLayout, playerTitle, playerSubtitle, modifier, showReady, onReadyTap)
                return
            }
            when (streamResult) {
                is StreamResult.RateLimited -> FrameShell(modifier) {
                    FrameWarningIcon()
                    FrameText("请求过于频繁", true)
                    FrameSubtext("请 ${streamResult.retryAfterSeconds} 秒后再试")
                    FrameOutlineButton("重试", onRetry)
                }
                is StreamResult.Forbidden -> FrameShell(modifier) {
                    FrameLockIcon()
                    FrameText("需通过综合考试后观看", true)
                    FrameSubtext("该内容为综合考试门控内容，请先完成考试解锁")
                    FrameGradientButton("去参加综合考试", onOpenExam)
                }
                is StreamResult.NotFound -> FrameShell(modifier) {
                    FrameWarningIcon()
                    FrameText("该剧集暂无可用播放源", true)
                    FrameOutlineButton("换条线路", onOpenEpisodes)
                }
                is StreamResult.Error -> FrameShell(modifier) {
                    FrameWarningIcon()
                    FrameText("播放地址获取失败", true)
                    FrameOutlineButton("重试", onRetry)
                }
                is StreamResult.Ready -> FrameShell(modifier) {
                    Spacer(Modifier.height(24.dp))
                }
                null -> {
                    PlaybackStatusPresentationFrame(
                        presentation = ProtectionPresentation(
                            icon = null,
                            tone = ProtectionTone.Brand,
                            title = "正在准备播放",
                            explanation = "正在获取当前剧集的播放地址，马上就好…",
                        ),
                        onExit = onExit,
                        onShowEpisodes = onShowEpisodes,
                        wideLayout = wideLayout,
                        title = playerTitle,
                        subtitle = playerSubtitle,
                        modifier = modifier,
                        showReady = showReady,
                        onReadyTap = onReadyTap,
                    )
                }
                else -> {}
            }
        }
        DetailStatus.ExamGate -> FrameShell(modifier) {
            FrameLockIcon()
            FrameText("需通过综合考试后观看", true)
            FrameSubtext("该内容为综合考试门控内容，请先完成考试解锁")
            FrameGradientButton("去参加综合考试", onOpenExam)
        }
        // An empty result offers no button, so the user can leave only through controls outside
        // this frame.
        DetailStatus.Empty -> FrameShell(modifier) {
            FrameWarningIcon()
            FrameText("暂无该媒体类型播放地址")
        }
        is DetailStatus.Failed -> FrameShell(modifier) {
            FrameWarningIcon()
            // A blank failure message is replaced with the generic load-failure text, so the frame
            // never shows an empty title.
            FrameText(if (detailStatus.message.isBlank()) "加载失败" else detailStatus.message, true)
            FrameOutlineButton("重试", onRetry)
        }
    }
}

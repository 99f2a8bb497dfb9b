/*
 * Renders the WeChat message-push binding screen as stateless Compose UI. WechatBindingScreen
 * reads a WechatBindingUiState plus a caller-supplied clock value and shows one of several
 * branches: loading placeholders, a signed-out prompt, an auth-error prompt, or, for the Unbound
 * auth state, a feedback banner followed by either the code-issuing flow or the bound-account
 * settings. Every user action is forwarded to callback parameters. The only state kept here is
 * whether the unbind confirmation dialog is open. Binding-code expiry is judged against nowMillis,
 * so the caller must recompose with a fresh time for the expiry check and the minutes countdown to
 * update.
 */
package com.obnetor.xfdm.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.ButtonColors
import com.obnetor.xfdm.core.ui.component.ButtonStyles
import com.obnetor.xfdm.core.ui.component.XfdmButton
import com.obnetor.xfdm.core.ui.component.XfdmButtonSize
import com.obnetor.xfdm.core.ui.component.XfdmDialog
import com.obnetor.xfdm.core.ui.component.XfdmDialogTone
import com.obnetor.xfdm.core.ui.component.XfdmSettingsCard
import com.obnetor.xfdm.core.ui.component.XfdmSettingsRowDivider
import com.obnetor.xfdm.core.ui.component.XfdmSettingsScaffold
import com.obnetor.xfdm.core.ui.component.XfdmSettingsSectionLabel
import com.obnetor.xfdm.core.ui.component.XfdmSettingsSwitchRow
import com.obnetor.xfdm.core.ui.component.xfdmClickable
import com.obnetor.xfdm.domain.model.wechat.WechatNotificationPreference
import icons.AppIcons
import binding.BindingCode
import binding.BindingScreenState
import binding.BoundAccount
import theme.AppShapes
import theme.AppTheme
import theme.SpacingTokens
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.ceil

/**
 * A 24-hour hour:minute pattern with no date, so a code that expires after midnight shows only its
 * clock time. DateTimeFormatter is immutable, so one shared instance serves every composition.
 */
private val timeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

@Composable
private fun BindingCodePanel(
    code: BindingCode,
    now: Instant,
    onCopy: (String) -> Unit,
) {
    // Integer division first truncates the remaining milliseconds to whole seconds, and negatives
    // clamp to 0. Minutes then round up, with a floor of 1. For example, 90,500 ms gives 90 s,
    // then 1.5, then 2 minutes; 30,000 ms gives 0.5, which rounds up to 1; an expired code gives
    // 0, which is raised to 1. The value is recomputed on every recomposition from now.
    val remainingMinutes =
        ceil(((code.expiresAt.toEpochMilli() - now.toEpochMilli()) / 1000).coerceAtLeast(0L) / 60.0)
            .toInt()
            .coerceAtLeast(1)
    // Keyed only on expiresAt, so the formatted time is rebuilt only when a different code
    // arrives. The system zone is read at that moment, not on later recompositions.
    val expiryText = remember(code.expiresAt) {
        timeFormatter.format(code.expiresAt.atZone(ZoneId.systemDefault()))
    }
    val colors = AppTheme.extendedColors
    XfdmSettingsCard {
        Column(modifier = Modifier.fillMaxWidth().padding(SpacingTokens.md)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = code.code,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary,
                    fontFamily = FontFamily.Monospace,
                )
                // The whole padded box is the tap target, with a minimum height of 48dp. It passes
                // the raw code string to onCopy; copying to the clipboard is left to the caller.
                Box(
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .clip(AppShapes.small)
                        .background(MaterialTheme.colorScheme.primaryContainer)
                        .testTag("wechat-binding-copy")
                        .xfdmClickable { onCopy(code.code) }
                        .padding(horizontal = SpacingTokens.md),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "复制",
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                    )
                }
            }
            // The absolute expiry time stays fixed for a code, while the "about N minutes" part
            // follows the now argument.
            Text(
                text = "有效至 $expiryText，剩余约 $remainingMinutes 分钟",
                modifier = Modifier.padding(top = SpacingTokens.xs),
                style = MaterialTheme.typography.bodySmall,
                color = colors.text3,
            )
            // A static reminder that the full code, prefix included, must be sent.
            Text(
                text = "请发送完整的 XF- 前缀和六位数字。",
                modifier = Modifier.padding(top = SpacingTokens.xl),
                style = MaterialTheme.typography.bodySmall,
                color = colors.text3,
            )
        }
    }
}

/**
 * Draws one numbered step: a 32dp circle holding the step number, followed by a label that takes
 * the remaining width.
 */
@Composable
private fun BindingStep(step: Int, label: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(SpacingTokens.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.sm),
    ) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = step.toString(),
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onPrimaryContainer,
            )
        }
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            color = AppTheme.extendedColors.textPrimary,
        )
    }
}

/**
 * Shows an existing binding: a status panel, the master push switch, three per-category preference
 * switches, and refresh and unbind buttons. Every control reports through callbacks and never
 * changes the binding itself.
 */
@Composable
private fun BoundBindingContent(
    binding: BoundAccount,
    action: WechatBindingAction?,
    updatingPreference: WechatNotificationPreference?,
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    onEnabledChange: (Boolean) -> Unit,
    onPreferenceChange: (WechatNotificationPreference, Boolean) -> Unit,
    onUnbindRequest: () -> Unit,
) {
    // Any pending action, or a refresh in progress, disables every switch and button below, so the
    // user cannot start a second request while one is outstanding.
    val interactionsLocked = action != null || isRefreshing
    val colors = AppTheme.extendedColors
    // An enabled binding shows a check icon with the success accent (active = true). A paused
    // binding shows the link icon with the primary accent and explains that the binding itself is
    // kept.
    StatusPanel(
        icon = if (binding.enabled) AppIcons.checkCircle else AppIcons.link,
        title = if (binding.enabled) "已绑定微信" else "已绑定，推送已暂停",
        message = if (binding.enabled) {
            "当前晨星番剧账号可接收微信模板消息。"
        } else {
            "绑定关系仍保留，重新开启后无需再次发送绑定码。"
        },
        active = binding.enabled,
    )

    XfdmSettingsSectionLabel(
        text = "推送开关",
        modifier = Modifier.padding(top = SpacingTokens.lg),
    )
    XfdmSettingsCard {
        // The master switch stays usable whether push is on or off, so a paused binding can be
        // turned back on. It is locked only by interactionsLocked.
        XfdmSettingsSwitchRow(
            title = "微信消息推送",
            subtitle = "关闭只会暂停推送，不会解除绑定",
            checked = binding.enabled,
            enabled = !interactionsLocked,
            onCheckedChange = onEnabledChange,
            testTag = "wechat-binding-master-switch",
        )
    }

    XfdmSettingsSectionLabel(
        text = "通知偏好",
        modifier = Modifier.padding(top = SpacingTokens.lg),
    )
    XfdmSettingsCard {
        // Preference switches also require binding.enabled, so while push is paused they show
        // their stored values but cannot be changed. Each row calls onPreferenceChange with its
        // own enum constant and the new checked value.
        XfdmSettingsSwitchRow(
            title = "举报处理结果",
            subtitle = "你提交的内容举报有处理结果时通知",
            checked = binding.isPreferenceEnabled(WechatNotificationPreference.ModerationResult),
            enabled = binding.enabled && !interactionsLocked,
            onCheckedChange = { onPreferenceChange(WechatNotificationPreference.ModerationResult, it) },
            testTag = "wechat-preference-moderation",
        )
        XfdmSettingsRowDivider(startIndent = SpacingTokens.md)
        XfdmSettingsSwitchRow(
            title = "剧集反馈结果",
            subtitle = "无法播放等剧集反馈处理完成时通知",
            checked = binding.isPreferenceEnabled(WechatNotificationPreference.FeedbackResult),
            enabled = binding.enabled && !interactionsLocked,
            onCheckedChange = { onPreferenceChange(WechatNotificationPreference.FeedbackResult, it) },
            testTag = "wechat-preference-feedback",
        )
        XfdmSettingsRowDivider(startIndent = SpacingTokens.md)
        XfdmSettingsSwitchRow(
            title = "收藏番剧更新",
            subtitle = "想看 / 在看的番剧有新可播集时通知",
            checked = binding.isPreferenceEnabled(WechatNotificationPreference.AnimeUpdate),
            enabled = binding.enabled && !interactionsLocked,
            onCheckedChange = { onPreferenceChange(WechatNotificationPreference.AnimeUpdate, it) },
            testTag = "wechat-preference-anime-update",
        )
    }

    Text(
        text = "评论回复与点赞会在服务号模板开放后加入，无需重新绑定。",
        modifier = Modifier.padding(top = SpacingTokens.xs),
        style = MaterialTheme.typography.bodySmall,
        color = colors.text3,
    )
    // The label changes while isRefreshing is true. The button is disabled at that point through
    // interactionsLocked, so it cannot be tapped again mid-refresh.
    XfdmButton(
        text = if (isRefreshing) "正在刷新..." else "刷新绑定状态",
        onClick = onRefresh,
        modifier = Modifier.fillMaxWidth().padding(top = SpacingTokens.lg),
        size = XfdmButtonSize.Large,
        colors = wechatButtonColors(WechatButtonTone.Secondary),
        enabled = !interactionsLocked,
    )
    // This button only calls onUnbindRequest. WechatBindingScreen uses that to open a confirmation
    // dialog rather than unbinding directly. The "unbinding" label appears only when the pending
    // action is Unbind.
    XfdmButton(
        text = if (action == WechatBindingAction.Unbind) "正在解绑..." else "解除微信绑定",
        onClick = onUnbindRequest,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = SpacingTokens.sm)
            .testTag("wechat-binding-unbind"),
        size = XfdmButtonSize.Large,
        colors = wechatButtonColors(WechatButtonTone.Danger),
        enabled = !interactionsLocked,
    )
}

/**
 * Shared centred layout for the signed-out and auth-error states. icon is a drawable resource id
 * passed to painterResource, and the single full-width button runs onAction.
 */
@Composable
private fun EmptyBindingState(
    icon: Int,
    title: String,
    message: String,
    actionText: String,
    onAction: () -> Unit,
) {
    val colors = AppTheme.extendedColors
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = SpacingTokens.xxl),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(72.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
        Text(
            text = title,
            modifier = Modifier.padding(top = SpacingTokens.lg),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            color = colors.textPrimary,
        )
        Text(
            text = message,
            modifier = Modifier.padding(top = SpacingTokens.xs, bottom = SpacingTokens.lg),
            style = MaterialTheme.typography.bodyMedium,
            color = colors.text3,
            textAlign = TextAlign.Center,
        )
        XfdmButton(
            text = actionText,
            onClick = onAction,
            modifier = Modifier.fillMaxWidth(),
            size = XfdmButtonSize.Large,
            colors = ButtonStyles.primary(),
        )
    }
}

@Composable
private fun FeedbackBanner(info: String?, error: String?) {
    // Error takes precedence over info. With error = "x" and info = "y", only "x" is shown, in the
    // danger accent. When both are null the function returns before emitting anything, so no empty
    // banner takes up space.
    val message = error ?: info ?: return
    val isError = error != null
    val colors = AppTheme.extendedColors
    // The fill at 10% alpha, the border at 28% alpha and the icon tint are all derived from this
    // one accent colour.
    val accent = if (isError) colors.danger else MaterialTheme.colorScheme.primary
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = SpacingTokens.xs, bottom = SpacingTokens.sm)
            .clip(AppShapes.large)
            .background(accent.copy(alpha = 0.10f))
            .border(1.dp, accent.copy(alpha = 0.28f), AppShapes.large)
            .padding(SpacingTokens.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.xs),
    ) {
        Icon(
            painter = painterResource(if (isError) AppIcons.alert else AppIcons.info),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = accent,
        )
        Text(
            text = message,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
            color = colors.textPrimary,
        )
    }
}

/**
 * Sends the user back through onAction, which WechatBindingScreen wires to onReturnToProfile.
 */
@Composable
private fun SignedOutBindingState(onBack: () -> Unit) {
    EmptyBindingState(
        icon = AppIcons.lock,
        title = "登录后绑定微信",
        message = "绑定码只属于当前晨星番剧账号。请先返回“我的”页面完成登录。",
        actionText = "返回个人中心",
        onAction = onBack,
    )
}

/**
 * Displays the caller-supplied message as the body. The button runs whatever onBack is passed in.
 */
@Composable
private fun AuthErrorBindingState(
    message: String,
    onBack: () -> Unit,
) {
    EmptyBindingState(
        icon = AppIcons.alert,
        title = "登录状态暂不可用",
        message = message,
        actionText = "返回个人中心",
        onAction = onBack,
    )
}

/**
 * A status card whose accent is the success colour when active and the primary colour otherwise.
 * The background, border and icon well use that accent at 10%, 30% and 14% alpha.
 */
@Composable
private fun StatusPanel(
    icon: Int,
    title: String,
    message: String,
    active: Boolean,
) {
    val colors = AppTheme.extendedColors
    val accent = if (active) colors.success else MaterialTheme.colorScheme.primary
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = SpacingTokens.xs)
            .clip(AppShapes.medium)
            .background(accent.copy(alpha = 0.10f))
            .border(1.dp, accent.copy(alpha = 0.30f), AppShapes.medium)
            .padding(SpacingTokens.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.sm),
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(AppShapes.large)
                .background(accent.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = accent,
            )
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = colors.textPrimary,
            )
            Text(
                text = message,
                modifier = Modifier.padding(top = SpacingTokens.xl),
                style = MaterialTheme.typography.bodySmall,
                color = colors.text3,
            )
        }
    }
}

/**
 * This when has no else branch, so adding a WechatButtonTone value will not compile until a
 * matching ButtonStyles mapping is added here.
 */
@Composable
private fun wechatButtonColors(tone: WechatButtonTone): ButtonColors = when (tone) {
    WechatButtonTone.Primary -> ButtonStyles.primary()
    WechatButtonTone.Secondary -> ButtonStyles.neutral()
    WechatButtonTone.Danger -> ButtonStyles.danger()
    WechatButtonTone.Text -> ButtonStyles.ghost()
}

/**
 * Shows the unbound flow. With no live code it offers a button to get a code; with a live code it
 * shows the code panel, a check button and a regenerate button.
 */
@Composable
private fun UnboundBindingContent(
    code: BindingCode?,
    nowMillis: Long,
    action: WechatBindingAction?,
    isRefreshing: Boolean,
    onIssueChallenge: () -> Unit,
    onCheckBinding: () -> Unit,
    onCopyCode: (String) -> Unit,
    onRefresh: () -> Unit,
) {
    val now = Instant.ofEpochMilli(nowMillis)
    // A code counts as live only while expiresAt is strictly after now. A code whose expiry equals
    // now, or is earlier, is treated as expired. A null code is treated the same way for layout
    // purposes.
    val activeCode = code?.takeIf { it.expiresAt.isAfter(now) }
    val issuing = action == WechatBindingAction.IssueChallenge
    // Both issuing and checking are blocked while any action is pending or a refresh runs, so the
    // two issue buttons and the check button can never fire concurrently.
    val interactionsLocked = isRefreshing || action != null

    StatusPanel(
        icon = AppIcons.link,
        title = "尚未绑定微信",
        message = "绑定后，符合通知偏好的站内消息会同步发送到“星河站”服务号。",
        active = false,
    )

    XfdmSettingsSectionLabel(
        text = "绑定步骤",
        modifier = Modifier.padding(top = SpacingTokens.lg),
    )
    XfdmSettingsCard {
        BindingStep(step = 1, label = "获取绑定码")
    }

    // The expiry notice appears only when a code exists but is no longer live. The button label
    // then reads "get again" instead of "get"; the "generating" text takes priority while an
    // IssueChallenge action is pending.
    if (activeCode == null) {
        if (code != null) {
            Text(
                text = "上一个绑定码已过期，请重新获取。",
                modifier = Modifier.padding(top = SpacingTokens.lg),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.tertiary,
            )
        }
        XfdmButton(
            text = if (issuing) "正在生成..." else if (code == null) "获取绑定码" else "重新获取绑定码",
            onClick = onIssueChallenge,
            modifier = Modifier.fillMaxWidth().padding(top = SpacingTokens.lg)
                .testTag("wechat-binding-issue"),
            size = XfdmButtonSize.Large,
            colors = ButtonStyles.primary(),
            enabled = !interactionsLocked,
        )
    } else {
        XfdmSettingsSectionLabel(
            text = "本次绑定码",
            modifier = Modifier.padding(top = SpacingTokens.lg),
        )
        BindingCodePanel(activeCode, now, onCopyCode)
        // The label follows isRefreshing, not action, so the "checking" text shows during any
        // refresh. The check itself is left to onCheckBinding.
        XfdmButton(
            text = if (isRefreshing) "正在检查..." else "我已发送，检查绑定",
            onClick = onCheckBinding,
            modifier = Modifier.fillMaxWidth().padding(top = SpacingTokens.sm)
                .testTag("wechat-binding-check"),
            size = XfdmButtonSize.Large,
            colors = wechatButtonColors(WechatButtonTone.Secondary),
            enabled = !interactionsLocked,
        )
        XfdmButton(
            text = if (issuing) "正在重新生成..." else "重新生成绑定码",
            onClick = onIssueChallenge,
            modifier = Modifier.fillMaxWidth().padding(top = SpacingTokens.xs)
                .testTag("wechat-binding-issue"),
            size = XfdmButtonSize.Large,
            colors = wechatButtonColors(WechatButtonTone.Text),
            enabled = !interactionsLocked,
        )
    }

    // The in-progress refresh indicator appears only in the no-live-code layout. It is always
    // disabled, so the onRefresh passed to it cannot run from here.
    if (isRefreshing && activeCode == null) {
        XfdmButton(
            text = "正在刷新...",
            onClick = onRefresh,
            modifier = Modifier.fillMaxWidth().padding(top = SpacingTokens.sm),
            size = XfdmButtonSize.Large,
            colors = wechatButtonColors(WechatButtonTone.Secondary),
            enabled = false,
        )
    }
}

/**
 * Two fixed-height grey blocks, 96dp and 176dp tall. They are used both while auth state loads and
 * while binding data loads.
 */
@Composable
private fun WechatBindingLoading() {
    val placeholderColor = MaterialTheme.colorScheme.surfaceVariant
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = SpacingTokens.sm),
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.sm),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(96.dp)
                .clip(AppShapes.medium)
                .background(placeholderColor),
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(176.dp)
                .clip(AppShapes.medium)
                .background(placeholderColor),
        )
    }
}

/**
 * The public entry point. It routes on state.authState and then on state.isLoading and
 * state.binding. It owns only the unbind-confirmation flag; all other changes go through the
 * callbacks.
 */
@Composable
fun WechatBindingScreen(
    state: WechatBindingUiState,
    nowMillis: Long,
    onBack: () -> Unit,
    onReturnToProfile: () -> Unit,
    onRetry: () -> Unit,
    onIssueChallenge: () -> Unit,
    onCheckBinding: () -> Unit,
    onCopyCode: (String) -> Unit,
    onEnabledChange: (Boolean) -> Unit,
    onPreferenceChange: (WechatNotificationPreference, Boolean) -> Unit,
    onUnbind: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Held with remember, so the flag lasts only while this composable stays in the composition.
    // It is set only by the bound content's unbind button.
    var confirmingUnbind by remember { mutableStateOf(false) }
    XfdmSettingsScaffold(
        title = "微信消息推送",
        onBackClick = onBack,
        modifier = modifier.testTag("wechat-binding-screen"),
    ) {
        when (val authState = state.authState) {
            BindingScreenState.Loading -> WechatBindingLoading()
            // The signed-out state returns through onReturnToProfile, while the scaffold's back
            // arrow and the auth-error button both use onBack.
            BindingScreenState.SignedOut -> SignedOutBindingState(onReturnToProfile)
            is BindingScreenState.Bound -> AuthErrorBindingState(
                message = authState.message,
                onBack = onBack,
            )
            is BindingScreenState.Unbound -> {
                FeedbackBanner(
                    info = state.infoMessage,
                    error = state.errorMessage,
                )
                // isLoading is checked first, so placeholders replace the content even when a
                // binding or code is already present. In the else branch, the earlier null check
                // means state.binding is non-null.
                when {
                    state.isLoading -> WechatBindingLoading()
                    state.binding == null -> UnboundBindingContent(
                        code = state.challenge,
                        nowMillis = nowMillis,
                        action = state.action,
                        isRefreshing = state.isRefreshing,
                        onIssueChallenge = onIssueChallenge,
                        onCheckBinding = onCheckBinding,
                        onCopyCode = onCopyCode,
                        onRefresh = onRetry,
                    )
                    else -> BoundBindingContent(
                        binding = state.binding,
                        action = state.action,
                        updatingPreference = state.updatingPreference,
                        isRefreshing = state.isRefreshing,
                        onRefresh = onRetry,
                        onEnabledChange = onEnabledChange,
                        onPreferenceChange = onPreferenceChange,
                        onUnbindRequest = { confirmingUnbind = true },
                    )
                }
            }
        }
    }

    // The dialog sits outside the scaffold content and is driven only by confirmingUnbind.
    // Confirming clears the flag before calling onUnbind, so the dialog closes at once. The two
    // dismiss callbacks both just clear the flag and never unbind.
    XfdmDialog(
        visible = confirmingUnbind,
        title = "解除微信绑定？",
        text = "只会解除当前晨星番剧账号的绑定，不会影响蓝鲸绘本账号的绑定，也不会删除站内通知。",
        confirmText = "确认解绑",
        dismissText = "取消",
        onConfirm = {
            confirmingUnbind = false
            onUnbind()
        },
        onDismissRequest = { confirmingUnbind = false },
        onDismiss = { confirmingUnbind = false },
        iconRes = AppIcons.unlink,
        tone = XfdmDialogTone.Danger,
    )
}

/*
 * Renders the app-update UI in Compose: a dialog for optional and in-progress updates, a
 * full-screen gate for blocking states, and an about screen with device details and update
 * settings. AppUpdateHost is the entry point: when state.blocking is true it shows
 * BlockingUpdateScreen and swallows back gestures; otherwise, for Optional or any InProgressModes
 * mode, it shows UpdateDialog, which fills XfdmDialogFrame through updateDialog. Both paths choose
 * text and buttons from AppUpdateUiState.mode, and the mode sets declared below decide when the
 * manual-download and exit links appear. Release notes go through parseReleaseNotes into tagged or
 * bulleted rows, and sizes go through formatBytes. The only local mutable state is the copied
 * flag, which AboutDeviceInfoCard shares with its card content.
 */
package com.obnetor.appupdate

import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.timeformat.TimeFormatter
import app.update.AppUpdateRelease
import com.obnetor.xfdm.core.datastore.XfdmAppUpdateChannel
import com.obnetor.xfdm.core.ui.component.ButtonDefaults2
import com.obnetor.xfdm.core.ui.component.XfdmButton
import com.obnetor.xfdm.core.ui.component.XfdmButtonDefaults
import com.obnetor.xfdm.core.ui.component.XfdmButtonSize
import com.obnetor.xfdm.core.ui.component.XfdmDialogFrame
import com.obnetor.xfdm.core.ui.component.XfdmSettingsCard
import com.obnetor.xfdm.core.ui.component.XfdmSettingsRow
import com.obnetor.xfdm.core.ui.component.XfdmSettingsRowDivider
import com.obnetor.xfdm.core.ui.component.XfdmSettingsScaffold
import com.obnetor.xfdm.core.ui.component.XfdmSettingsSwitchRow
import com.obnetor.xfdm.core.ui.component.debouncedClickable
import com.obnetor.xfdm.core.ui.component.debouncedClickableNoIndication
import icons.AppIcons
import java.time.Instant
import java.util.Locale
import kotlin.text.Regex
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import theme.AppSpacing
import theme.AppTheme
import theme.AppThemeTokens
import theme.ExtendedColors
import theme.SpacingTokens


/**
 * Strips one leading list marker plus the whitespace after it: a dash, asterisk or dot bullet, or
 * a number followed by '.', ')' or '、'. Because of the ^ anchor, each line loses at most one
 * marker. For example "- 修复崩溃" becomes "修复崩溃", "12) 新增" becomes "新增", and "- - x" becomes "- x".
 */
private val BulletPrefixPattern = Regex("""^(?:[-*•·]|\d+[.)、])\s*""")
/**
 * Matches a whole line that opens with one of seven fixed labels in one of three forms. The forms
 * are: wrapped in a bracket pair, followed by a half- or full-width colon, or followed by
 * whitespace. Groups 1–3 hold the label for whichever form matched, and group 4 holds the rest. A
 * bare label such as "新增：" with nothing after it does not match, because (.+) needs at least one
 * character.
 */
private val LabelPrefixPattern = Regex(
    "^(?:[【\\[(（](新增|优化|修复|改进|调整|移除|变更)[】\\])）]\\s*|(新增|优化|修复|改进|调整|移除|变更)\\s*[:：]\\s*|(新增|优化|修复|改进|调整|移除|变更)\\s+)(.+)$",
)

/**
 * Modes that follow the start of an update. AppUpdateHost shows the dialog for these when
 * state.blocking is false. Failed is included so that a failure keeps the dialog open, with a
 * retry or fallback button, instead of closing it.
 */
private val InProgressModes = setOf(
    AppUpdateUiMode.Downloading,
    AppUpdateUiMode.Verifying,
    AppUpdateUiMode.AwaitingPermission,
    AppUpdateUiMode.AwaitingConfirmation,
    AppUpdateUiMode.Installing,
    AppUpdateUiMode.Failed,
)

private val PromptOrInProgressModes = InProgressModes + setOf(
    AppUpdateUiMode.Optional,
    AppUpdateUiMode.Required,
)

/**
 * Decides only whether the manual full-package download link is shown, both in the dialog footer
 * (with a divider) and in the blocking-screen footer (without one).
 */
private val CancelableModes = setOf(
    AppUpdateUiMode.Optional,
    AppUpdateUiMode.Required,
    AppUpdateUiMode.Downloading,
    AppUpdateUiMode.Failed,
)

/**
 * Modes in which BlockingUpdateScreen adds an explicit exit footer link. The link is left out when
 * the primary button already calls onExit.
 */
private val BlockingStateModes = setOf(
    AppUpdateUiMode.Required,
    AppUpdateUiMode.Failed,
    AppUpdateUiMode.Blocked,
    AppUpdateUiMode.Downloading,
)

/**
 * 文本式下载入口，点击前往官网下载完整包；withDivider 为 true 时在上方绘制分隔线。
 */
@Composable
private fun ManualDownloadLink(onClick: () -> Unit, withDivider: Boolean = false) {
    val extended = AppTheme.extendedColors
    // The divider is drawn with drawBehind, which sits before padding in the chain. It therefore
    // spans the full box, so the line lands on the outer top edge, above the extra top padding
    // that only appears with the divider. The whole box is the tap target, not just the underlined
    // span.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (withDivider) Modifier.drawDividerLine(color = extended.strokeSub) else Modifier)
            .padding(top = if (withDivider) SpacingTokens.topOffset() else 0.dp)
            .heightIn(min = 40.dp)
            .clip(MaterialTheme.shapes.small)
            .clickable(
                role = Role.Button,
                onClick = onClick,
            )
            .testTag("app-update-manual-download"),
        contentAlignment = Alignment.Center,
    ) {
        // Two spans in one Text: a muted question, then an underlined semibold call to action in a
        // stronger colour. Both share the box's single click handler.
        val linkText = buildAnnotatedString {
            withStyle(SpanStyle(color = extended.text3)) { append("下载遇到困难？") }
            withStyle(
                SpanStyle(
                    color = extended.text2,
                    fontWeight = FontWeight.SemiBold,
                    textDecoration = TextDecoration.Underline,
                ),
            ) { append("点击前往官网下载完整包") }
        }
        Text(
            text = linkText,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
    }
}

/** 包说明条：有增量时给出"增量徽标 + 仅需下载大小 + 原大小划线"，无增量时仅展示安装包大小。 */
@Composable
private fun PackageSizeBanner(release: AppUpdateRelease) {
    val extended = AppTheme.extendedColors
    // A non-null patch means a delta download is available. This one check switches the tint, the
    // badge and which size is emphasised.
    val patch = release.patch
    val spacing = SpacingTokens
    // A delta update gets a success-coloured tint at 10% alpha; a full package uses the neutral
    // surfaceVariant.
    val cardColor = if (patch != null) {
        extended.success.copy(alpha = 0.10f)
    } else {
        MaterialTheme.colorScheme.surfaceVariant
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .background(cardColor)
            .padding(horizontal = spacing.horizontalInset(), vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(spacing.gap()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (patch != null) {
            // The badge is unfilled here because the banner behind it is already tinted in the
            // same success colour.
            PatchBadge(filled = false)
            // Takes weight 1f so the struck-through full size is pushed to the row's end. With a
            // 3,145,728-byte patch and a 52,428,800-byte APK, the banner reads "仅需下载 3.0 MB" next
            // to a struck-through "50.0 MB".
            Text(
                text = "仅需下载 ${formatBytes(patch.patchSizeBytes)}",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                color = extended.success,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = formatBytes(release.apkSizeBytes),
                style = MaterialTheme.typography.bodySmall,
                color = extended.text3,
                textDecoration = TextDecoration.LineThrough,
            )
        } else {
            Text(
                text = "安装包大小",
                style = MaterialTheme.typography.bodyMedium,
                color = extended.text2,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = formatBytes(release.apkSizeBytes),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                color = extended.textPrimary,
            )
        }
    }
}

/** 标识增量的小徽标（增量色）：filled 为 false 时不填充背景，仅保留描边。 */
@Composable
private fun PatchBadge(
    color: Color = AppTheme.extendedColors.success,
    filled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // A pill-shaped label: CircleShape clipping on text rounds the ends fully. The border is
    // always drawn at 38% alpha of color, and the fill is 14% alpha only when filled is true. The
    // caller's modifier comes first, so outer padding it adds stays outside the pill.
    val spacing = SpacingTokens
    Text(
        text = "增量",
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
        color = color,
        modifier = modifier
            .clip(CircleShape)
            .background(
                if (filled) color.copy(alpha = 0.14f) else Color.Transparent,
            )
            .border(1.dp, color.copy(alpha = 0.38f), CircleShape)
            .padding(horizontal = spacing.gap()),
    )
}


/**
 * A full-width, large, primary-coloured XfdmButton. Both the dialog footer and the blocking-screen
 * footer use it as their main action.
 */
@Composable
private fun PrimaryUpdateButton(text: String, onClick: () -> Unit) {

    XfdmButton(
        text = text,
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        size = XfdmButtonSize.Large,
        colors = XfdmButtonDefaults.primary(),
    )
}


@Composable
private fun ReleaseNotes(notes: String, modifier: Modifier = Modifier) {
    // Parsing is remembered with notes as the key, so it only runs again when the note text
    // changes, not on every recomposition.
    val items = remember(notes) { parseReleaseNotes(notes) }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "本次更新内容",

            style = MaterialTheme.typography.titleSmall,
            color = AppTheme.colors.textPrimary,
            fontWeight = FontWeight.SemiBold,
        )
        // The heading is always shown. The fallback line appears when parsing yields no items:
        // null, empty or blank notes, or notes made only of '#' lines.
        if (items.isEmpty()) {
            Text(
                text = "此版本暂未提供更新说明。",
                style = MaterialTheme.typography.bodyMedium,
                color = AppTheme.colors.text3,
            )
        }
        items.forEach { item ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Tagged items show their label as a small bordered chip. Untagged items get a 4
                // dp dot instead, so every row has a leading marker.
                if (item.tag != null) {
                    Text(
                        text = item.tag,
                        modifier = Modifier

                            .padding(top = SpacingTokens.xxs)
                            .clip(MaterialTheme.shapes.extraSmall)
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .border(
                                width = 0.7.dp,
                                color = AppTheme.colors.stroke,
                                shape = MaterialTheme.shapes.extraSmall,
                            )

                            .padding(horizontal = 6.dp, vertical = 1.dp),

                        style = MaterialTheme.typography.labelSmall,
                        color = AppTheme.colors.text2,
                        fontWeight = FontWeight.SemiBold,
                    )
                } else {
                    // The 8 dp top padding moves the dot down from the row's top edge. Rows align
                    // to Top, so without it the dot would sit above the middle of the first text
                    // line.
                    Box(
                        modifier = Modifier

                            .padding(top = 8.dp)
                            .size(4.dp)
                            .clip(CircleShape)
                            .background(AppTheme.colors.text4),
                    )
                }
                // weight(1f) gives the note text all remaining width, so long notes wrap beside
                // the marker rather than pushing it off screen.
                Text(
                    text = item.text,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                    color = AppTheme.colors.textSub,
                )
            }
        }
    }
}


/**
 * A low-emphasis full-width text button, used for cancel and later. The 44 dp minimum height keeps
 * a usable touch target. Clicks are debounced and show no ripple, and the role is set explicitly
 * so accessibility services announce it as a button.
 */
@Composable
internal fun TextAction(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .clip(MaterialTheme.shapes.medium)
            .debouncedClickableNoIndication(onClick = onClick)
            .semantics { role = Role.Button },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.bodyMedium,
            color = AppTheme.colors.text3,
        )
    }
}



@Composable
internal fun UpdateDialog(
    uiState: AppUpdateUiState,
    currentVersion: String,
    onDismissRequest: () -> Unit,
    onConfirm: () -> Unit,
    onLater: () -> Unit,
    onRetry: () -> Unit,
    onCancel: () -> Unit,
    onInstall: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenDownload: () -> Unit,
) {
    // Without a release the dialog draws nothing and returns early, so a state with a mode but no
    // update data never opens an empty frame.
    val release = uiState.update?.release ?: return
    val mode = uiState.mode
    // Only Optional can be dismissed. Every other mode passes dismissable = false and a no-op
    // dismiss callback, so tapping outside or pressing back leaves the dialog open. The test tag
    // follows the same split.
    val isOptional = mode == AppUpdateUiMode.Optional
    val colors = AppTheme.extendedColors
    XfdmDialogFrame(
        onDismissRequest = if (isOptional) onDismissRequest else {
            {
                // 必需更新不允许通过点击外部或返回键关闭。
            }
        },
        modifier = Modifier
            .testTag(
                if (isOptional) {
                    "app-update-optional-dialog"
                } else {
                    "app-update-operation-dialog"
                }
            ),
        dismissable = isOptional,
        maxWidth = 360.dp
    ) {
        // Callbacks are remapped here. onConfirm becomes the content's onInstall, which the
        // Optional button calls. onRetry, onOpenSettings and onInstall become onAction1–3, which
        // updateDialog passes to buildActionPair in that order as retry, permission settings and
        // confirm install.
        updateDialog(
            state = uiState,
            colors = colors,
            release = release,
            currentVersion = currentVersion,
            onInstall = onConfirm,
            onLater = onLater,
            onCancel = onCancel,
            onAction1 = onRetry,
            onAction2 = onOpenSettings,
            onAction3 = onInstall,
            onManualDownload = onOpenDownload,
        )
    }
}

/**
 * Owns the transient copied flag and hands it to aboutDeviceInfoCard, so the button label can
 * switch to the copied text and back.
 */
@Composable
private fun AboutDeviceInfoCard(
    about: AppAboutDeviceInfo,
    onCopy: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = AppTheme.extendedColors
    // The summary string is what the copy button sends to onCopy. If it is null, the button stays
    // disabled and shows the loading label.
    val title = about.summary()
    val copied = remember { mutableStateOf(false) }
    // Keyed on the flag's value. Setting it to true (from handleDeviceIdClick) starts the timer.
    // Resetting it to false restarts the effect, which then does nothing. If the card leaves
    // composition, the pending delay is cancelled along with the effect.
    LaunchedEffect(copied.value) {
        if (copied.value) {
            // 复制状态保持 1.5 秒后自动复位。
            delay(1500)
            copied.value = false
        }
    }
    XfdmSettingsCard(modifier.testTag("about-device-info")) {
        aboutDeviceInfoCard(
            colors = colors,
            copyText = title,
            onCopy = onCopy,
            copied = copied,
            info = about,
        )
    }
}


/**
 * 更新弹窗的内容：版本信息、更新说明和按当前状态显示的操作按钮。
 */
@Composable
internal fun ColumnScope.updateDialog(
    state: AppUpdateUiState,
    colors: ExtendedColors,
    release: AppUpdateRelease,
    currentVersion: String,
    onInstall: () -> Unit,
    onLater: () -> Unit,
    onCancel: () -> Unit,
    onAction1: () -> Unit,
    onAction2: () -> Unit,
    onAction3: () -> Unit,
    onManualDownload: () -> Unit
) {
    // Laid out in three stacked parts: a branded header, a scrollable middle with size, message
    // and notes, and a fixed footer whose buttons depend on state.mode.
    val spacing = SpacingTokens

    // The header background fades from the first brand gradient colour at 22% alpha to
    // transparent. The extra bottom padding lets the fade finish before the scrollable part
    // begins.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(BrandFade(0.22f))
            .padding(
                start = spacing.spacingM,
                end = spacing.spacingM,
                top = spacing.spacingM,
                bottom = spacing.spacingXL,
            ),
        horizontalArrangement = Arrangement.spacedBy(spacing.spacingXL),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIcon(size = 56.dp, shape = MaterialTheme.shapes.large)
        Column(
            verticalArrangement = Arrangement.spacedBy(spacing.spacingSM),
        ) {
            // The small line above the version comes from statusText. For most non-Optional,
            // non-Downloading modes it is a short phrase or empty.
            Text(
                text = statusText(state),
                color = colors.text3,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                text = release.versionName,
                color = colors.textPrimary,
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.semantics(properties = HeadingSemantics),
            )
            // Shows the installed version and the release's channel side by side, for example "当前
            // 1.2.0 · beta".
            Text(
                text = "当前 $currentVersion · ${release.channel}",
                color = colors.text3,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    // weight(1f, fill = false) lets this middle part shrink to its content when the notes are
    // short. When they are long, it takes only the leftover height and scrolls, so the header and
    // footer buttons stay on screen.
    Column(
        modifier = Modifier
            .weight(1f, fill = false)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = spacing.spacingM),
        verticalArrangement = Arrangement.spacedBy(spacing.spacingXL),
    ) {
        PackageSizeBanner(release)
        // The update message appears only when present and not blank. Otherwise no empty gap is
        // added to the spaced column.
        release.updateMessage?.takeIf { it.isNotBlank() }?.let {
            Text(
                text = it,
                color = colors.text2,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Null notes become an empty string, which shows the "no notes" fallback instead of
        // nothing.
        ReleaseNotes(notes = release.releaseNotes.orEmpty())
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = spacing.spacingM,
                end = spacing.spacingM,
                top = spacing.spacingM,
                bottom = spacing.spacingXL,
            ),
        verticalArrangement = Arrangement.spacedBy(spacing.spacingL),
    ) {
        // Each mode gets its own footer. Downloading shows progress and cancel. Verifying shows a
        // spinner with cancel, while Installing shows the spinner only. Optional shows update and
        // later. Every other mode, such as Failed or the two awaiting modes, shows a description
        // plus a button chosen by buildActionPair.
        when (state.mode) {
            AppUpdateUiMode.Downloading -> {
                DownloadProgress(
                    state = state,
                    modifier = Modifier.padding(top = spacing.spacingL),
                    label = "下载完成后会自动校验并提示安装",
                )
                // Cancel is offered while downloading. A small top gap separates it from the
                // progress label above.
                TextAction("取消", onCancel, modifier = Modifier.padding(top = spacing.spacingXS))
            }
            AppUpdateUiMode.Verifying, AppUpdateUiMode.Installing -> {
                BusyStatus(describeState(state))
                if (state.mode == AppUpdateUiMode.Verifying) {
                    TextAction("取消", onCancel)
                }
            }
            AppUpdateUiMode.Optional -> {
                PrimaryUpdateButton("立即更新", onInstall)
                TextAction("以后再说", onLater)
            }
            else -> {
                Text(
                    text = describeState(state),
                    color = colors.text2,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(bottom = spacing.spacingXS),
                )
                // The pair holds the label and action for the main button. For a non-recoverable
                // failure, the action is the very onCancel instance passed in.
                val (primaryLabel, primaryAction) = state.buildActionPair(
                    onAction1,
                    onAction2,
                    onAction3,
                    onCancel,
                )
                PrimaryUpdateButton(primaryLabel, primaryAction)
                // 主按钮本身不是取消时，再单独提供取消入口
                if (primaryAction != onCancel) {
                    TextAction(text = "取消", onClick = onCancel)
                }
            }
        }

        // In Optional, Required, Downloading and Failed, the footer ends with the manual
        // full-package link, drawn with a divider above it.
        if (state.mode in CancelableModes) {
            ManualDownloadLink(onManualDownload, true)
        }
    }
}

/**
 * 设备信息卡片的内容：标题行、复制按钮和可选中的设备信息。
 */
@Composable
internal fun ColumnScope.aboutDeviceInfoCard(
    colors: ExtendedColors,
    copyText: String?,
    onCopy: (String) -> Unit,
    copied: MutableState<Boolean>,
    info: AppAboutDeviceInfo
) {
    // Laid out as a title row with the copy button, then the detail rows inside a selection
    // container.
    val spacing = SpacingTokens

    Column(
        modifier = Modifier.padding(spacing.spacingXL),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(spacing.spacingS),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                modifier = Modifier.weight(1f),
                text = "设备信息",
                color = colors.textPrimary,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
            // The button is enabled only while copyText is non-null. That keeps the requireNotNull
            // in handleDeviceIdClick from seeing null through this button.
            XfdmButton(
                onClick = { handleDeviceIdClick(onCopy, copyText, copied) },
                colors = ButtonDefaults2.ghost(),
                modifier = Modifier.testTag("copy-device-info"),
                enabled = copyText != null,
                text = when {
                    copied.value -> "已复制"
                    copyText == null -> "读取中…"
                    else -> "复制全部"
                },
            )
        }
        // SelectionContainer lets users select and copy individual detail values, apart from the
        // copy-all button.
        SelectionContainer {
            AboutDeviceInfoDetails(info)
        }
    }
}


/** Marks a node as a heading for accessibility services. */
val HeadingSemantics: SemanticsPropertyReceiver.() -> Unit = {
    heading()
}

/** Passes the (required) device ID to [onDeviceId] and flags the action as handled. */
fun handleDeviceIdClick(
    onDeviceId: (String) -> Unit,
    deviceId: String?,
    handled: MutableState<Boolean>
) {
    // requireNotNull throws IllegalArgumentException on null before anything else runs. In that
    // case onDeviceId is not called and the flag stays false.
    onDeviceId(requireNotNull(deviceId))
    // Setting the flag after the callback drives the copied label and starts the reset timer in
    // AboutDeviceInfoCard.
    handled.value = true
}

/** Detail rows shown inside the about-device card. */
@Composable
internal fun AboutDeviceInfoDetails(info: AppAboutDeviceInfo) {
    // Shows four fixed rows. Top padding of itemGap separates them from the title row above.
    Column(
        modifier = Modifier.padding(top = AppSpacing.itemGap),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.itemGap),
        horizontalAlignment = Alignment.Start
    ) {
        // Blank brand, model and Android version values show the unknown placeholder, so a row
        // never appears with an empty value.
        DeviceInfoRow("设备品牌", info.brand.ifBlank { "未知" })
        DeviceInfoRow("设备型号", info.model.ifBlank { "未知" })
        DeviceInfoRow("安卓版本", info.androidVersion.ifBlank { "未知" })
        // A null or blank device ID shows the loading text rather than the unknown placeholder.
        // This matches the copy button, which shows the same text while its value is null.
        DeviceInfoRow("设备 ID", info.deviceId?.takeIf { it.isNotBlank() } ?: "读取中…")
    }
}

/**
 * Compares the installed version with the new one, then states what must be downloaded. It is used
 * only on the blocking screen.
 */
@Composable
fun VersionCompareCard(
    release: AppUpdateRelease,
    currentVersion: String,
    modifier: Modifier = Modifier
) {
    val colors = AppTheme.colors
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.large)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(AppSpacing.cardPadding),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.sectionGap),
        horizontalAlignment = Alignment.Start
    ) {
        // Both version columns weigh 1f, so the arrow stays centred between them. The new version
        // is right-aligned and shown in the primary colour.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.labelGap),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "当前版本",
                    color = colors.text3,
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    text = currentVersion,
                    color = colors.text2,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium
                )
            }
            Text(
                text = "→",
                color = colors.text4,
                style = MaterialTheme.typography.titleMedium
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.labelGap),
                horizontalAlignment = Alignment.End
            ) {
                Text(
                    text = "新版本",
                    color = colors.text3,
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    text = release.versionName,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
            }
        }
        HorizontalDivider(thickness = 0.7.dp, color = colors.stroke)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.itemGap),
            verticalAlignment = Alignment.CenterVertically
        ) {
            val patch = release.patch
            // When a patch exists, the row shows a filled badge, the patch size in the positive
            // colour, and the full APK size struck through.
            if (patch != null) {
                // Delta update: show the patch size and strike through the full package size
                PatchBadge()
                Text(
                    text = "需下载 " + formatBytes(patch.patchSizeBytes),
                    modifier = Modifier.weight(1f),
                    color = colors.positive,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    text = formatBytes(release.apkSizeBytes),
                    color = colors.text3,
                    textDecoration = TextDecoration.LineThrough,
                    style = MaterialTheme.typography.bodySmall
                )
            } else {
                // Without a patch, the row names the file: everything after the last '/' in
                // apkUrl. For example, a URL ending in "/app-release.apk" shows "app-release.apk".
                // A URL with no '/' is shown whole.
                Text(
                    text = "安装包 · " + release.apkUrl.substringAfterLast('/'),
                    modifier = Modifier.weight(1f),
                    color = colors.text2,
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    text = formatBytes(release.apkSizeBytes),
                    color = colors.textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}


/** Modes in which the about screen shows the update card. */
private val knownValues = setOf(
    AppUpdateUiMode.Optional,
    AppUpdateUiMode.Required,
)

/** Long-form status text for the current update mode. */
internal fun getStatusDescription(state: AppUpdateUiState): String =
    when (state.mode) {
        // A failure message from the state wins. Otherwise a generic retry-or-try-later hint is
        // shown.
        AppUpdateUiMode.Failed -> state.failureMessage ?: "请重试更新，或退出后稍后再试。"
        AppUpdateUiMode.Integrity -> "当前安装无法通过官方完整性校验。请从官方渠道重新下载安装，不承诺可以直接覆盖现有安装。"
        // Blocked gets fixed text. Every mode after it in the when, including Required and
        // Optional, shows the release's updateMessage when it is non-blank, and otherwise a fixed
        // end-of-service message.
        AppUpdateUiMode.Blocked -> "当前设备系统版本或发布渠道没有可用安装包。请稍后重试，或联系官方支持。"
        else -> state.update?.release?.updateMessage?.takeIf { it.isNotBlank() } ?: "当前版本已停止服务，完成安全更新后即可继续使用。"
    }

/** Title for the current update mode. */
internal fun getUpdateTitle(state: AppUpdateUiState): String =
    when (state.mode) {
        // Blocked, Integrity and Failed each get their own title. Any other mode, including
        // Required and the in-progress modes, gets the generic continue-after-update title.
        AppUpdateUiMode.Blocked -> "当前设备无法直接更新"
        AppUpdateUiMode.Integrity -> "需要重新安装官方版本"
        AppUpdateUiMode.Failed -> "更新没有完成"
        else -> "更新后继续使用"
    }

/** About screen showing the app version, the update status and the update settings. */
@Composable
internal fun AppAboutScreen(
    state: AppUpdateUiState,
    currentVersionName: String,
    versionCode: Int,
    currentChannel: String,
    onBack: () -> Unit,
    onStartUpdate: () -> Unit,
    channel: XfdmAppUpdateChannel = XfdmAppUpdateChannel.Stable,
    onChannelSelected: (XfdmAppUpdateChannel) -> Unit = {},
    aboutDeviceInfo: AppAboutDeviceInfo = AppAboutDeviceInfo(),
    onTextEntered: (String) -> Unit = {},
    onRetry: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.extendedColors
    // The URI handler is read once here and passed down to the settings card for the website row.
    val handler = LocalUriHandler.current

    XfdmSettingsScaffold(
        title = "关于",
        onBackClick = onBack,
        modifier = modifier,
    ) {
        val spacing = SpacingTokens
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterResource(R.drawable.ic_launcher_art),
                contentDescription = "示例影院应用图标",
                modifier = Modifier.size(88.dp).clip(MaterialTheme.shapes.extraLarge),
            )
            Text(
                text = "示例影院",
                modifier = Modifier.padding(top = spacing.headerGap),
                color = colors.textPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
            // Builds the version line from name, channel and code, for example "版本 1.2.0 (stable)
            // · 120".
            Text(
                text = "版本 ${currentVersionName} (${currentChannel}) · $versionCode",
                modifier = Modifier.padding(top = spacing.captionGap),
                color = colors.text3,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // onTextEntered is used as the copy callback. It receives the device summary string when
        // the copy button is pressed.
        AboutDeviceInfoCard(aboutDeviceInfo, onTextEntered, modifier = Modifier.padding(top = spacing.sectionGap))
        // The update card appears only when the state has a release and the mode is Optional or
        // Required. takeIf returns null for every other mode, so nothing is drawn.
        state.update?.release?.takeIf { state.mode in knownValues }?.let { release ->
            Surface(
                modifier = Modifier.fillMaxWidth().padding(top = spacing.sectionGap),
                shape = MaterialTheme.shapes.large,
                color = colors.brandSubtle,
                border = BorderStroke(1.dp, colors.strokeBrand)
            ) {
                // The card's update button calls onStartUpdate directly. The about screen has no
                // dialog step of its own.
                UpdateCardContent(release, colors, onStartUpdate)
            }
        }
        XfdmSettingsCard(modifier = Modifier.padding(top = spacing.sectionGap)) {
            // onRetry is passed as the service-status row's click handler. When it is null, that
            // row and its divider are left out. The card's ColumnScope is passed explicitly as
            // this.
            UpdateSettingsContent(channel, onChannelSelected, onRetry, handler, this)
        }
        // A centred footer credit, with vertical padding taken from the footerGap spacing token.
        Text(
            text = "© 2026 示例影院\n因 ❤️ 和你而构建",
            modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = spacing.footerGap),
            color = colors.text4,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}


@Composable
internal fun AppUpdateChannelRow(
    channel: XfdmAppUpdateChannel,
    onChannelChanged: (XfdmAppUpdateChannel) -> Unit
) {
    // The switch is on only for Beta. Toggling maps on to Beta and off to Stable, so any other
    // channel value shows as off and becomes Stable once toggled off.
    val beta = channel == XfdmAppUpdateChannel.Beta
    XfdmSettingsSwitchRow(
        title = "",
        checked = beta,
        onCheckedChange = {
            onChannelChanged(if (it) XfdmAppUpdateChannel.Beta else XfdmAppUpdateChannel.Stable)
        },
        subtitle = if (beta) "" else "",
        iconRes = AppIcons.MembershipSection,
        testTag = "app-update-channel",
        switchTestTag = "app-update-channel-switch"
    )
}

/**
 * Picks the main button's action from the mode. A recoverable failure gets onRetry and a
 * non-recoverable one gets onFailureFallback. AwaitingPermission and AwaitingConfirmation get
 * their respective callbacks. Any other mode gets a new no-op lambda. Callers compare the returned
 * action by identity, so the passed-in instances are returned unchanged.
 */
private fun AppUpdateUiState.buildActionPair(
    onRetry: () -> Unit,
    onOpenPermissionSettings: () -> Unit,
    onConfirmInstall: () -> Unit,
    onFailureFallback: () -> Unit,
): Pair<String, () -> Unit> = when (mode) {
    AppUpdateUiMode.Failed ->
        if (failureRecoverable) {
            // The label depends on failureCode, but every recoverable code, known or not, leads to
            // the same onRetry action.
            val label = when (failureCode) {
                "install_cancelled" -> ""
                "download_interrupted" -> ""
                "install_recoverable" -> ""
                else -> ""
            }
            label to onRetry
        } else {
            "" to onFailureFallback
        }
    // AwaitingPermission and AwaitingConfirmation ignore the failure fields completely.
    AppUpdateUiMode.AwaitingPermission -> "" to onOpenPermissionSettings
    AppUpdateUiMode.AwaitingConfirmation -> "" to onConfirmInstall
    else -> "" to {}
}

@Composable
internal fun AppUpdateHost(
    state: AppUpdateUiState,
    currentVersionName: String,
    onDismissOptional: () -> Unit,
    onStartUpdate: () -> Unit,
    onCancelUpdate: () -> Unit,
    onRetryUpdate: () -> Unit,
    onOpenPermissionSettings: () -> Unit,
    onConfirmInstall: () -> Unit,
    onOpenNetworkSettings: () -> Unit,
    onExit: () -> Unit,
    modifier: Modifier = Modifier
) {
    val uriHandler = LocalUriHandler.current
    // Remembered with uriHandler as the key, so the same lambda instance is reused across
    // recompositions. It is passed both to the blocking screen and to the dialog's manual-download
    // link.
    val openDownloadPage = remember(uriHandler) {
        { uriHandler.openUri("https://site.example/download") }
    }
    when {
        // state.blocking is checked before the mode, so a blocking state always gets the
        // full-screen gate even if its mode would otherwise open the dialog. The back handler
        // collects the gesture progress and completes without calling anything, which consumes the
        // back event.
        state.blocking -> {
            // Swallow back gestures while a blocking update is shown.
            PredictiveBackHandler(enabled = true) { progress ->
                progress.collect()
            }
            // Only the blocking screen needs the home page opener, so it is remembered inside this
            // branch.
            val openHomePage = remember(uriHandler) {
                { uriHandler.openUri("https://site.example") }
            }
            // The two URI openers are wired by destination. openHomePage serves the Blocked
            // website button, and openDownloadPage serves the official-channel buttons and the
            // manual link.
            BlockingUpdateScreen(
                state = state,
                currentVersion = currentVersionName,
                onUpdate = onStartUpdate,
                onCancelDownload = onCancelUpdate,
                onRetry = onRetryUpdate,
                onOpenPermissionSettings = onOpenPermissionSettings,
                onContinueInstall = onConfirmInstall,
                onOpenNetworkSettings = onOpenNetworkSettings,
                onOpenWebsite = openHomePage,
                onOpenOfficialChannel = openDownloadPage,
                onExit = onExit,
                modifier = modifier
            )
        }
        // Without blocking, only Optional and the in-progress modes open the dialog.
        // onDismissOptional handles both outside dismissal and the later button. Any other mode,
        // such as Idle, renders nothing from this host.
        state.mode == AppUpdateUiMode.Optional || state.mode in InProgressModes -> {
            UpdateDialog(
                uiState = state,
                currentVersion = currentVersionName,
                onDismissRequest = onDismissOptional,
                onConfirm = onStartUpdate,
                onLater = onDismissOptional,
                onRetry = onRetryUpdate,
                onCancel = onCancelUpdate,
                onInstall = onConfirmInstall,
                onOpenSettings = onOpenPermissionSettings,
                onOpenDownload = openDownloadPage,
            )
        }
    }
}

/**
 * The short line above the version name in the dialog header. statusText calls it for every mode
 * other than Optional and Downloading, and modes without a phrase yield an empty string.
 */
private fun summaryText(state: AppUpdateUiState): String = when (state.mode) {
    AppUpdateUiMode.Downloading -> "${state.update?.release?.versionName.orEmpty()}"
    AppUpdateUiMode.Verifying -> "正在校验安装包"
    AppUpdateUiMode.Installing -> "正在安装更新"
    AppUpdateUiMode.Failed -> ""
    AppUpdateUiMode.AwaitingPermission -> "需要安装权限"
    AppUpdateUiMode.AwaitingConfirmation -> ""
    else -> ""
}

/**
 * The longer explanatory text used by the dialog footer, BusyStatus and the blocking-screen
 * footer. Failed prefers the state's own failureMessage. Modes not listed, Idle among them, yield
 * an empty string, so BusyStatus for Idle shows the spinner with no text.
 */
private fun describeState(state: AppUpdateUiState): String = when (state.mode) {
    AppUpdateUiMode.AwaitingPermission ->
        "请允许示例应用安装来自此来源的应用，然后返回继续。"
    AppUpdateUiMode.AwaitingConfirmation ->
        "Android 需要你在系统界面确认本次安装。"
    AppUpdateUiMode.Verifying ->
        "正在核对 SHA-256、包名、版本、minSdk 和官方签名。"
    AppUpdateUiMode.Installing ->
        "系统正在处理安装，请不要关闭应用。"
    AppUpdateUiMode.Downloading ->
        "下载可中断并继续，安装前会进行完整安全校验。"
    AppUpdateUiMode.Failed ->
        state.failureMessage ?: "更新没有完成。"
    else -> ""
}

/**
 * Lines go through trim, one bullet strip, and a second trim. Lines that then start with '#' or
 * are blank are dropped. Each remaining line is tested against the label pattern. For example, "
 * - 【修复】 播放卡顿" becomes a tag of "修复" with the text "播放卡顿", "1. 新增 下载" becomes a tag of "新增" with
 * the text "下载", and "## 2.0" is dropped.
 */
private fun parseReleaseNotes(notes: String?): List<ReleaseNoteItem> {
    return notes.orEmpty()
        .lineSequence()
        .map { line -> line.trim().replace(BulletPrefixPattern, "").trim() }
        .filter { line -> !line.startsWith("#") && line.isNotBlank() }
        .map { line ->
            val match = LabelPrefixPattern.matchEntire(line)
            // A line that does not match the whole label pattern keeps its bullet-stripped text
            // and has no tag, so it renders with a dot.
            if (match != null) {
                // Only one of groups 1–3 takes part in a match, and groupValues gives "" for the
                // others, so joining them yields exactly the matched label. Group 4 is trimmed to
                // remove any spacing left after a colon.
                ReleaseNoteItem(
                    tag = match.groupValues[1] + match.groupValues[2] + match.groupValues[3],
                    text = match.groupValues[4].trim(),
                )
            } else {
                ReleaseNoteItem(tag = null, text = line)
            }
        }
        .toList()
}





/** Renders a non-dismissible full-screen update gate. */
@Composable
internal fun BlockingUpdateScreen(
    state: AppUpdateUiState,
    currentVersion: String,
    onUpdate: () -> Unit,
    onCancelDownload: () -> Unit,
    onRetry: () -> Unit,
    onOpenPermissionSettings: () -> Unit,
    onContinueInstall: () -> Unit,
    onOpenWebsite: () -> Unit,
    onOpenOfficialChannel: () -> Unit,
    onOpenNetworkSettings: () -> Unit,
    onExit: () -> Unit,
    modifier: Modifier,
) {
    val colors = AppTheme.colors
    // Blocked and Integrity are treated as non-brand screens. They get no brand fade and show a
    // neutral icon tile instead of the app icon.
    val isBrandScreen = state.mode != AppUpdateUiMode.Blocked && state.mode != AppUpdateUiMode.Integrity
    // Downloading, Verifying, Installing and Idle show no primary button because their footer shows
    // progress or a busy status instead. Every mode not listed falls through to the update action,
    // including Required.
    val primaryAction = when (state.mode) {
        AppUpdateUiMode.Downloading,
        AppUpdateUiMode.Verifying,
        AppUpdateUiMode.Installing,
        AppUpdateUiMode.Idle,
        -> null

        // Blocked and Integrity both send the user out of the app, to the website or the official
        // download page, because the in-app update cannot proceed.
        AppUpdateUiMode.Blocked -> "前往官网" to onOpenWebsite
        AppUpdateUiMode.Integrity -> "前往官方渠道" to onOpenOfficialChannel
        // package_mismatch is checked first, so it goes to the official channel even when the
        // failure is flagged recoverable. Other recoverable failures use buildActionPair, which
        // returns onRetry for them. A non-recoverable failure gets an exit button.
        AppUpdateUiMode.Failed -> when {
            state.failureCode == "package_mismatch" -> "前往官方渠道" to onOpenOfficialChannel
            state.failureRecoverable -> state.buildActionPair(onRetry, onOpenPermissionSettings, onContinueInstall, onCancelDownload)
            else -> "退出应用" to onExit
        }

        // These labels differ from the dialog's because here the labels come from this when; for
        // the awaiting modes buildActionPair is not called.
        AppUpdateUiMode.AwaitingPermission -> "打开安装权限设置" to onOpenPermissionSettings
        AppUpdateUiMode.AwaitingConfirmation -> "继续系统安装" to onContinueInstall
        else -> "立即更新" to onUpdate
    }
    // A small footer link: cancel while downloading, or network settings for Failed and Required.
    // Every other mode has no secondary link.
    val secondaryAction = when (state.mode) {
        AppUpdateUiMode.Downloading -> "取消下载" to onCancelDownload
        AppUpdateUiMode.Failed,
        AppUpdateUiMode.Required,
        -> "网络设置" to onOpenNetworkSettings

        else -> null
    }
    // Uses identity comparison against onExit. A non-recoverable Failed state already has an exit
    // button, so no extra exit link is added. A recoverable Failed state shows network settings
    // plus exit. Downloading has no primary action, so null !== onExit makes the exit link appear.
    val showExplicitExit = state.mode in BlockingStateModes && primaryAction?.second !== onExit

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface)
            .testTag("app-update-blocking-screen"),
        contentAlignment = Alignment.TopStart,
    ) {
        // The 320 dp brand fade is drawn first in the Box, so the content column draws over it.
        if (isBrandScreen) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(320.dp)
                    .background(BrandFade(0.20f)),
            )
        }
        // Safe-drawing insets keep the content and footer clear of system bars and cutouts, while
        // the surface colour and fade stay edge to edge.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // widthIn comes before fillMaxWidth, so on wide screens the content fills at most 680
            // dp. weight(1f) gives the scroll area all height left after the footer, which keeps
            // the footer pinned to the bottom.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .widthIn(max = 680.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(
                        start = SpacingTokens.edgePadding(),
                        top = 72.dp,
                        end = SpacingTokens.edgePadding(),
                        bottom = SpacingTokens.bottomPadding(),
                    ),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // Brand screens show the shadowed app icon. Non-brand screens show an 80 dp tile
                // with an integrity or update glyph tinted in the secondary text colour.
                if (isBrandScreen) {
                    AppIcon(size = 80.dp, shape = MaterialTheme.shapes.extraLarge, filled = true)
                } else {
                    Box(
                        modifier = Modifier
                            .size(80.dp)
                            .clip(MaterialTheme.shapes.extraLarge)
                            .background(MaterialTheme.colorScheme.surfaceVariant),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            painter = painterResource(
                                if (state.mode == AppUpdateUiMode.Integrity) AppIcons.integrityIcon() else AppIcons.updateIcon(),
                            ),
                            contentDescription = null,
                            modifier = Modifier.size(40.dp),
                            tint = colors.text2,
                        )
                    }
                }
                // The title and description come from getUpdateTitle and getStatusDescription, so
                // per-mode text changes belong in those functions.
                Text(
                    text = getUpdateTitle(state),
                    modifier = Modifier
                        .padding(top = SpacingTokens.edgePadding())
                        .semantics(properties = HeadingSemantics),
                    style = MaterialTheme.typography.headlineSmall,
                    color = colors.textPrimary,
                    textAlign = TextAlign.Center,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = getStatusDescription(state),
                    modifier = Modifier.padding(top = SpacingTokens.itemGap()),
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.text2,
                    textAlign = TextAlign.Center,
                )
                val update = state.update
                val release = update?.release
                // The version card and release notes appear only when both the update and its
                // release exist. Blocked or Integrity states without release data show just the
                // icon, title and description.
                if (update != null && release != null) {
                    VersionCompareCard(
                        release = release,
                        currentVersion = currentVersion,
                        modifier = Modifier.padding(top = SpacingTokens.edgePadding()),
                    )
                    ReleaseNotes(
                        notes = release.releaseNotes.orEmpty(),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 20.dp),
                    )
                }
            }

            // The footer has the same 680 dp cap as the content. A thin divider along its top edge
            // separates it from the scroll area.
            Column(
                modifier = Modifier
                    .widthIn(max = 680.dp)
                    .fillMaxWidth()
                    .drawDividerLine(colors.strokeSub)
                    .padding(
                        start = SpacingTokens.edgePadding(),
                        top = SpacingTokens.topPadding(),
                        end = SpacingTokens.edgePadding(),
                        bottom = SpacingTokens.bottomPadding(),
                    ),
                verticalArrangement = Arrangement.spacedBy(SpacingTokens.itemGap()),
                horizontalAlignment = Alignment.Start,
            ) {
                // Downloading shows a progress view, and Verifying, Installing and Idle show a busy
                // status. Other modes add nothing here.
                when (state.mode) {
                    AppUpdateUiMode.Downloading -> DownloadProgress(state)
                    AppUpdateUiMode.Verifying,
                    AppUpdateUiMode.Installing,
                    AppUpdateUiMode.Idle,
                    -> BusyStatus(describeState(state))

                    else -> Unit
                }
                // These three modes repeat describeState in the footer as a small centred hint
                // above the action button.
                if (state.mode == AppUpdateUiMode.Failed ||
                    state.mode == AppUpdateUiMode.AwaitingPermission ||
                    state.mode == AppUpdateUiMode.AwaitingConfirmation
                ) {
                    Text(
                        text = describeState(state),
                        modifier = Modifier.fillMaxWidth(),
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.text2,
                        textAlign = TextAlign.Center,
                    )
                }
                // No button is drawn for Downloading, Verifying, Installing or Idle, because their
                // primary action is null.
                if (primaryAction != null) PrimaryUpdateButton(primaryAction.first, primaryAction.second)
                // An extra caption for modes that cannot be skipped. Integrity warns that Android
                // may require uninstalling first, and Required says this version cannot be
                // skipped.
                if (state.mode == AppUpdateUiMode.Required || state.mode == AppUpdateUiMode.Integrity) {
                    Text(
                        text = if (state.mode == AppUpdateUiMode.Integrity) "签名不一致时 Android 可能要求先卸载旧版本；请先确认重要本地数据已同步。" else "此版本无法跳过，更新完成后即可继续使用。",
                        modifier = Modifier.fillMaxWidth(),
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.text3,
                        textAlign = TextAlign.Center,
                    )
                }
                // Here the manual link opens the official download page and has no divider, unlike
                // the dialog version.
                if (state.mode in CancelableModes) {
                    ManualDownloadLink(
                        onClick = onOpenOfficialChannel,
                    )
                }
                // The footer row appears only when there is something to put in it. The 1×12 dp
                // separator is drawn only when both the secondary link and the exit link are
                // present.
                if (secondaryAction != null || showExplicitExit) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.rowGap(), Alignment.CenterHorizontally),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (secondaryAction != null) FooterLink(secondaryAction.first, secondaryAction.second)
                        if (secondaryAction != null && showExplicitExit) Box(modifier = Modifier.size(width = 1.dp, height = 12.dp).background(colors.stroke))
                        if (showExplicitExit) FooterLink("退出应用", onExit)
                    }
                }
            }
        }
    }
}


/**
 * Pairs an indeterminate 20 dp spinner with a message. An empty message leaves just the spinner.
 */
@Composable
internal fun BusyStatus(message: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = SpacingTokens.medium),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = MaterialTheme.colorScheme.primary,
            strokeWidth = 2.dp,
        )
        Text(
            text = message,
            modifier = Modifier.padding(start = SpacingTokens.small),
            color = AppThemeTokens.extended.text2,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

// Vertical fade from the first brand gradient color at [alpha] down to fully transparent.
@Composable
fun BrandFade(alpha: Float): Brush {
    // first() throws NoSuchElementException on an empty list, so brandGradient must hold at least
    // one colour.
    val brandStart = AppThemeTokens.extended.brandGradient.first()
    return Brush.verticalGradient(
        colors = listOf(
            brandStart.copy(alpha = alpha),
            brandStart.copy(alpha = 0f),
        ),
    )
}

/**
 * The label has a minimum width of 64 dp, so short labels line up their values. The value takes
 * the remaining width and wraps.
 */
@Composable
fun DeviceInfoRow(label: String, value: String) {
    val ext = AppThemeTokens.extended
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.small),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            modifier = Modifier.widthIn(min = 64.dp),
            color = ext.text3,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = ext.textPrimary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}


@Composable
internal fun DownloadProgress(
    state: AppUpdateUiState,
    modifier: Modifier = Modifier,
    label: String? = null
) {
    val colors = AppTheme.colors
    // Out-of-range progress is clamped to 0–1 before it drives the text, the bar width and the
    // semantics, so a value like 1.2 draws a full bar.
    val progress = state.progress.coerceIn(0f, 1f)
    // toInt truncates toward zero, so 0.999 shows 99%, and 100% appears only at exactly 1.0.
    val percent = (progress * 100).toInt()

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.small),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.small),
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = "正在下载 $percent%",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
                color = colors.textPrimary,
                fontWeight = FontWeight.SemiBold,
            )
            // The right side shows downloaded and total sizes, plus speed when it is known; see
            // formatUpdateSummary.
            Text(
                text = formatUpdateSummary(state),
                style = MaterialTheme.typography.bodySmall,
                color = colors.text3,
            )
        }
        // The track is the primary text colour at 8% alpha and carries the progress semantics, so
        // accessibility services read one progress value for the whole bar.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(8.dp)
                .clip(CircleShape)
                .background(colors.textPrimary.copy(alpha = 0.08f))
                .semantics { progressSemantics(progress) },
            contentAlignment = Alignment.TopStart,
        ) {
            // fillMaxWidth(progress) sizes the fill as a fraction of the track. At 0.25 it covers
            // a quarter of the width, and at 0 it has no width.
            Box(
                modifier = Modifier
                    .fillMaxWidth(progress)
                    .fillMaxHeight()
                    .clip(CircleShape)
                    .background(Brush.horizontalGradient(colors.brandGradient)),
            )
        }
        if (label != null) {
            Text(
                text = label,
                style = MaterialTheme.typography.bodySmall,
                color = colors.text3,
            )
        }
    }
}

private fun SemanticsPropertyReceiver.progressSemantics(progress: Float) {
    // Reports a determinate range of 0 to 1, so screen readers announce the download as a
    // percentage.
    progressBarRangeInfo = ProgressBarRangeInfo(progress, 0f..1f)
}

@Composable
private fun FooterLink(
    text: String,
    onClick: () -> Unit,
) {
    // Padding comes after the click modifier, so the horizontal padding is part of the tappable
    // area. Clicks are debounced, and the role is set explicitly as a button.
    Box(
        modifier = Modifier
            .heightIn(min = 40.dp)
            .clip(MaterialTheme.shapes.small)
            .debouncedClickable(onClick = onClick)
            .semantics { role = Role.Button }
            .padding(horizontal = SpacingTokens.medium),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.bodyMedium,
            color = AppTheme.colors.text2,
        )
    }
}


// 更新检查卡片 / Update check card
@Composable
private fun UpdateCardContent(
    release: AppUpdateRelease,
    colors: ExtendedColors,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(SpacingTokens.xl),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = painterResource(AppIcons.NewVersion),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
            Column(modifier = Modifier.weight(1f).padding(start = SpacingTokens.lg)) {
                Text(
                    text = "发现新版本 ${release.versionName}",
                    fontWeight = FontWeight.SemiBold,
                    color = colors.textPrimary,
                )

                val patch = release.patch
                // With a patch, the line is "channel · struck-through original size · emphasised
                // download size", built as one annotated string so each span keeps its own style.
                if (patch != null) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.sm),
                    ) {
                        PatchBadge()
                        Text(
                            text = buildAnnotatedString {
                                append("${release.channel} · ")
                                withStyle(SpanStyle(textDecoration = TextDecoration.LineThrough)) {
                                    append("原 ${formatBytes(release.apkSizeBytes)}")
                                }
                                append(" · ")
                                withStyle(SpanStyle(fontWeight = FontWeight.SemiBold, color = colors.success)) {
                                    append("需下载 ${formatBytes(patch.patchSizeBytes)}")
                                }
                            },
                            style = MaterialTheme.typography.bodySmall,
                            color = colors.text3,
                        )
                    }
                } else {
                    Text(
                        text = "${release.channel} · ${formatBytes(release.apkSizeBytes)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.text3,
                    )
                }
            }
        }
        // The button calls onClick, which AppAboutScreen sets to onStartUpdate.
        XfdmButton(
            text = "立即更新",
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = SpacingTokens.lg),
            size = XfdmButtonSize.Large,
            colors = ButtonDefaults2.primary(),
        )
    }
}

/**
 * Optional and Downloading get fixed header phrases here. Every other mode goes to summaryText.
 */
private fun statusText(state: AppUpdateUiState): String {
    return when (state.mode) {
        AppUpdateUiMode.Optional -> "发现新版本"
        AppUpdateUiMode.Downloading -> "正在下载新版本"
        else -> summaryText(state)
    }
}

// ─── 关于页面 /Settings Page ─────────────────────────────────────

@Composable
private fun UpdateSettingsContent(
    channel: XfdmAppUpdateChannel,
    onChannelChange: (XfdmAppUpdateChannel) -> Unit,
    onNetworkAuditClick: (() -> Unit)?,
    uriHandler: UriHandler,
    settingsCard: ColumnScope,
) {
    // with(settingsCard) makes the card's ColumnScope the receiver, so the row composables are
    // laid out as children of that card.
    with(settingsCard) {
        AppUpdateChannelRow(channel, onChannelChange)

        // The divider is added only together with the optional row, so dividers appear between
        // rows and never at the card's top.
        if (onNetworkAuditClick != null) {
            XfdmSettingsRowDivider()
            XfdmSettingsRow(
                iconRes = AppIcons.ServiceStatus,
                title = "服务状态",
                showChevron = false,
                onClick = onNetworkAuditClick,
            )
        }

        XfdmSettingsRowDivider()
        // The website row always shows and opens a fixed site through the UriHandler passed in.
        XfdmSettingsRow(
            iconRes = AppIcons.Website,
            title = "官方网站",
            showChevron = false,
            onClick = { uriHandler.openUri("https://www.anime-portal.example") },
        )
    }
}

// ─── 辅助函数 / Helpers ──

private val FloatingDividerThickness = 0.7.dp

// 在顶部边缘绘制一条细分隔线
private fun Modifier.drawDividerLine(color: Color): Modifier {
    // Draws from x = 0 to the full measured width at y = 0, behind the node's content. The 0.7 dp
    // thickness is converted to pixels for the current density.
    return drawBehind {
        val endX = size.width
        drawLine(
            color = color,
            start = Offset(x = 0f, y = 0f),
            end = Offset(x = endX, y = 0f),
            strokeWidth = FloatingDividerThickness.toPx(),
        )
    }
}

// APP Icon

@Composable
internal fun AppIcon(
    size: Dp,
    shape: androidx.compose.ui.graphics.Shape,
    filled: Boolean = false,
) {
    // The 12 dp shadow is added only when filled is true. It comes before size and clip, so it
    // follows the given shape outline.
    val shadowModifier = if (filled) {
        Modifier.shadow(
            elevation = 12.dp,
            shape = shape,
        )
    } else {
        Modifier
    }

    // The launcher artwork is clipped to the caller's shape, which lets the dialog and the
    // blocking screen use different corner sizes.
    Image(
        painter = painterResource(id = R.drawable.ic_launcher_art),
        contentDescription = "稀饭动漫",
        modifier = Modifier
            .then(shadowModifier)
            .size(size)
            .clip(shape),
    )
}

// 辅助扩展 /Auxiliary Expansion

private fun formatBytes(bytes: Long): String {
    // Uses binary units with one decimal in Locale.US, so the decimal mark is always a dot. For
    // example, 1,536 gives "1.5 KB", 1,572,864 gives "1.5 MB", and 1,023 gives "1023 B". Zero and
    // negative values also fall to the plain-bytes branch.
    return when {
        bytes >= 1024L * 1024 * 1024 -> "%.1f GB".format(Locale.US, bytes / (1024.0 * 1024 * 1024))
        bytes >= 1024L * 1024 -> "%.1f MB".format(Locale.US, bytes / (1024.0 * 1024))
        bytes >= 1024L -> "%.1f KB".format(Locale.US, bytes / 1024.0)
        else -> "$bytes B"
    }
}

private fun formatUpdateSummary(state: AppUpdateUiState): String {
    // For example, 5,242,880 of 20,971,520 bytes reads "5.0 MB / 20.0 MB".
    val basic = "${formatBytes(state.bytesDownloaded)} / ${formatBytes(state.totalBytes)}"
    // Speed is added only when it is present and above zero. A rate of 524,288 bytes per second
    // adds " · 512.0 KB/s".
    val speedSuffix = state.bytesPerSecond
        ?.takeIf { it > 0L }
        ?.let { "${formatBytes(it)}/s" }
    return if (speedSuffix != null) "$basic · $speedSuffix" else basic
}

internal fun formatLastCheckTime(epochSecond: Long?): String {
    // A null timestamp means no check has run yet, and it gets its own message instead of a
    // formatted time.
    if (epochSecond == null) return "上次检查更新：尚未检查"
    // The stored value is read as seconds since the Unix epoch. Its display format is left to
    // TimeFormatter.
    val time = TimeFormatter.formatDateTime(Instant.ofEpochSecond(epochSecond))
    return "上次检查更新：$time"
}

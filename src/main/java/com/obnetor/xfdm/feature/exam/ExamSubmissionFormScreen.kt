/*
 * Renders the form for contributing a new exam question or revising a returned one. The fields are
 * a question body, four labelled options with one marked correct, an explanation, an optional note
 * and a switch for showing the contributor. The screen keeps no draft of its own: each edit is
 * passed to onDraftChange as a function from the current draft to the next, and the caller
 * supplies the updated SubmissionFormState. Validation results arrive in state.validationErrors.
 * They appear only once state.showValidation is true, as red fields, FieldErrorText lines and a
 * summary banner. While state.syncInFlight is true, every input and the submit button are
 * disabled.
 */
package com.obnetor.xfdm.feature.exam

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.shape.CircleShape

import com.obnetor.xfdm.core.ui.component.ButtonStyles
import com.obnetor.xfdm.core.ui.component.XfdmButton
import com.obnetor.xfdm.core.ui.component.XfdmButtonSize
import com.obnetor.xfdm.core.ui.component.XfdmPageHeader
import com.obnetor.xfdm.core.ui.component.XfdmTextField
import com.obnetor.xfdm.core.ui.component.XfdmSwitch
import com.obnetor.xfdm.domain.model.profile.ExamSubmissionValidationError

import app.profile.ExamSubmissionDraft

import icons.AppIcons

import theme.AppTheme
import theme.ClickableModifiers
import theme.SpacingTokens

/**
 * 试题投稿/修订表单。
 */
@Composable
internal fun ExamSubmissionFormScreen(
    state: SubmissionFormState,
    onBack: () -> Unit,
    onDraftChange: ((ExamSubmissionDraft) -> ExamSubmissionDraft) -> Unit,
    onSubmit: () -> Unit,
) {
    val colors = AppTheme.extendedColors()
    val draft = state.draft

    // 显示校验错误时滚回顶部。
    val scrollState = rememberScrollState()
    val focusManager = LocalFocusManager.current
    // The effect restarts whenever showValidation, syncInFlight or errorCode changes. A finished
    // submit attempt that leaves errors therefore jumps the form back to the top, where the
    // summary banner sits. validationErrors is not a key, so a change in the error set alone does
    // not scroll.
    LaunchedEffect(state.showValidation, state.syncInFlight, state.errorCode) {
        if (state.showValidation && state.validationErrors.isNotEmpty()) {
            scrollState.scrollTo(0)
        }
    }

    /** 收起键盘后再执行传入动作。 */
    fun clearFocusAndRun(action: () -> Unit) {
        // Focus is cleared before the action runs, so the soft keyboard is dismissed and no field
        // stays focused while the submit proceeds.
        focusManager.clearFocus()
        action()
    }

    // Flags whether a body length error is present. It is computed once per recomposition and is
    // combined with showValidation below, so the field turns red only after validation has been
    // shown.
    val titleValidation =
        state.hasAnyError(
            ExamSubmissionValidationError.BodyTooShort,
            ExamSubmissionValidationError.BodyTooLong,
        )
    val explanationValidation =
        state.hasAnyError(
            ExamSubmissionValidationError.ExplanationTooShort,
            ExamSubmissionValidationError.ExplanationTooLong,
        )
    // The note has a single error case, because the field is optional and only its upper length is
    // checked.
    val noteValidation = state.hasAnyError(ExamSubmissionValidationError.NoteTooLong)

    // The top and horizontal insets are applied here, while the bottom inset is applied only to
    // the action area. imePadding on this outer column keeps the fixed submit area above the
    // keyboard, and the weighted middle column shrinks to fit.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .windowInsetsPadding(
                    WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal),
                ).imePadding(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 顶部导航：与下方表单区同样限宽 640。
        Box(
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The title switches on state.isRevising, while the revise banner below checks
            // state.mode is SubmissionMode.Revise; these are two separate checks on the state.
            XfdmPageHeader(
                title = if (state.isRevising) "修改重提" else "贡献一题",
                onBackClick = onBack,
                modifier =
                    Modifier
                        .align(Alignment.Center)
                        .widthIn(max = 640.dp)
                        .fillMaxWidth()
                        .padding(horizontal = SpacingTokens.screenPadding),
            )
        }

        // 表单主体：可滚动，宽屏下限宽 640。
        Column(
            modifier =
                Modifier
                    .weight(1f)
                    .widthIn(max = 640.dp)
                    .fillMaxWidth()
                    .verticalScroll(scrollState)
                    .padding(horizontal = SpacingTokens.screenPadding),
            verticalArrangement = Arrangement.spacedBy(SpacingTokens.screenPadding),
        ) {
            // Only in revise mode is this info banner shown first, above the intro text.
            if (state.mode is SubmissionMode.Revise) {
                FormBanner(
                    message = "管理员请求修改这条投稿；重新提交后将再次进入审核队列，历史版本会保留。",
                )
            }

            Text(
                text = "为入站考试的试题库贡献问题。请避免提交过于冷门和有争议的内容。",
                color = colors.textSub,
                style = MaterialTheme.typography.bodyMedium,
            )

            // Uses the same condition as the scroll effect above, so scrolling to 0 brings this
            // summary banner into view.
            if (state.showValidation && state.validationErrors.isNotEmpty()) {
                FormBanner(
                    message = "还有内容需要完善，请检查下方标红的字段。",
                    emphasized = true,
                )
            }

            // ── 题干 ──
            Column(verticalArrangement = Arrangement.spacedBy(SpacingTokens.fieldSpacing)) {
                // The counter counts trimmed characters and is not capped. "  abc  " shows 3/500,
                // and a 520-character body shows 520/500.
                FormSectionLabel(title = "题干", trailing = "${draft.body.trim().length}/500")
                XfdmTextField(
                    value = draft.body,
                    onValueChange = { value -> onDraftChange { it.copy(body = value) } },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = "5–500 字，写清题目前提与问法",
                    isError = state.showValidation && titleValidation,
                    enabled = !state.syncInFlight,
                    minLines = 3,
                    maxLines = 8,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Default),
                )
                // The message is chosen from the trimmed length, not from which error is present.
                // A trimmed length over 500 gives the too-long text; anything else, for example 3
                // characters, gives the too-short text. The line only renders if BodyTooShort or
                // BodyTooLong is in validationErrors.
                FieldErrorText(
                    state = state,
                    errors = setOf(
                        ExamSubmissionValidationError.BodyTooShort,
                        ExamSubmissionValidationError.BodyTooLong,
                    ),
                    message = if (draft.body.trim().length > 500) "题干不能超过 500 字" else "题干至少 5 个字",
                )
            }

            // ── 选项 + 正确答案 ──
            Column(
                verticalArrangement = Arrangement.spacedBy(SpacingTokens.fieldSpacing),
                modifier = Modifier.selectableGroup(),
            ) {
                // The section header shows the label currently stored as correctOption, which may
                // name no option if the draft holds an unexpected value.
                FormSectionLabel(title = "选项与答案", trailing = "正确答案：${draft.correctOption}")
                Text(
                    text = "点选左侧字母设为正确答案，每项最多 200 字",
                    color = colors.textSub,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Iterates the fixed OPTION_LABELS rather than optionTexts, so a row is drawn for
                // every label. A missing text at that index is shown as an empty field.
                ExamSubmissionDraft.OPTION_LABELS.forEachIndexed { index, label ->
                    val text = draft.optionTexts.getOrNull(index) ?: ""
                    val selected = draft.correctOption == label
                    // Row highlighting is computed locally from the draft, not from
                    // validationErrors. A row is red when its trimmed text is empty, longer than
                    // 200, or equal to another option ignoring case. The count includes the row
                    // itself, hence > 1. "Yes" and " yes " give a count of 2, so both rows turn
                    // red.
                    val optionBlank = state.showValidation &&
                        (
                            text.trim().isEmpty() ||
                                text.trim().length > 200 ||
                                draft.optionTexts.count { option ->
                                    option.trim().equals(text.trim(), ignoreCase = true)
                                } > 1
                            )
                    // Each row is bound to its index and label. The update closure reads the draft
                    // passed into the transform, not the captured draft, so it edits the newest
                    // state.
                    OptionEditRow(
                        label = label,
                        text = text,
                        selected = selected,
                        enabled = !state.syncInFlight,
                        hasError = optionBlank,
                        onValueChange = { value ->
                            onDraftChange { current ->
                                val next = current.optionTexts.toMutableList()
                                // An index inside the list replaces that entry; otherwise the
                                // value is appended at the end of the list.
                                if (index < next.size) next[index] = value else next.add(value)
                                current.copy(optionTexts = next)
                            }
                        },
                        onSelect = { onDraftChange { it.copy(correctOption = label) } },
                    )
                }
                // A single error line covers all three option errors, rendered only when at least
                // one of them is in validationErrors.
                FieldErrorText(
                    state = state,
                    errors = setOf(
                        ExamSubmissionValidationError.OptionEmpty,
                        ExamSubmissionValidationError.OptionTooLong,
                        ExamSubmissionValidationError.OptionDuplicated,
                    ),
                    message = when {
                        // The messages have a fixed priority: duplicated, then too long, then
                        // empty. With both empty and duplicated options present, only the
                        // duplicate message is shown.
                        state.hasAnyError(ExamSubmissionValidationError.OptionDuplicated) -> "选项内容不能重复（忽略大小写与首尾空格）"
                        state.hasAnyError(ExamSubmissionValidationError.OptionTooLong) -> "选项不能超过 200 字"
                        else -> "四个选项都要填写内容"
                    },
                )
            }

            // ── 解析 ──
            Column(verticalArrangement = Arrangement.spacedBy(SpacingTokens.fieldSpacing)) {
                // Same trimmed, uncapped counter as the body, against a limit of 2000.
                FormSectionLabel(title = "解析", trailing = "${draft.explanation.trim().length}/2000")
                XfdmTextField(
                    value = draft.explanation,
                    onValueChange = { value -> onDraftChange { it.copy(explanation = value) } },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = "1–2000 字，说明正确答案的依据",
                    isError = state.showValidation && explanationValidation,
                    enabled = !state.syncInFlight,
                    minLines = 3,
                    maxLines = 8,
                )
                // A trimmed length over 2000 gives the too-long text; otherwise the empty-field
                // text is shown, matching the two explanation errors.
                FieldErrorText(
                    state = state,
                    errors = setOf(
                        ExamSubmissionValidationError.ExplanationTooShort,
                        ExamSubmissionValidationError.ExplanationTooLong,
                    ),
                    message = if (draft.explanation.trim().length > 2000) "解析不能超过 2000 字" else "解析不能为空",
                )
            }

            // ── 附言（可选） ──
            Column(verticalArrangement = Arrangement.spacedBy(SpacingTokens.fieldSpacing)) {
                // The note counter uses trimmed length against 1000; an empty note is allowed, so
                // there is no too-short case.
                FormSectionLabel(title = "附言（可选）", trailing = "${draft.submitterNote.trim().length}/1000")
                XfdmTextField(
                    value = draft.submitterNote,
                    onValueChange = { value -> onDraftChange { it.copy(submitterNote = value) } },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = "出处、补充说明等，仅审核人员可见",
                    isError = state.showValidation && noteValidation,
                    enabled = !state.syncInFlight,
                    minLines = 3,
                    maxLines = 8,
                )
                FieldErrorText(
                    state = state,
                    errors = setOf(ExamSubmissionValidationError.NoteTooLong),
                    message = "附言不能超过 1000 字",
                )
            }

            // ── 署名展示 ──
            ContributorConsentRow(
                showContributor = draft.showContributor,
                enabled = !state.syncInFlight,
                onChange = { value -> onDraftChange { it.copy(showContributor = value) } },
            )

            // Leaves a gap after the last card, so it does not sit flush against the scroll edge
            // above the fixed action area.
            Spacer(Modifier.height(SpacingTokens.fieldSpacing))
        }

        // 底部动作区：提交错误横幅与提交按钮，不随表单滚动。
        Column(
            modifier =
                Modifier
                    .widthIn(max = 640.dp)
                    .fillMaxWidth()
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom))
                    .padding(horizontal = SpacingTokens.screenPadding, vertical = SpacingTokens.itemSpacing),
            verticalArrangement = Arrangement.spacedBy(SpacingTokens.fieldSpacing),
        ) {
            // Submit errors are shown in the fixed bottom area rather than in the scroll column,
            // so they stay visible whatever the scroll position.
            state.submitErrorMessage?.let { message ->
                FormBanner(message = message, emphasized = true)
            }

            // syncInFlight is checked first, so the in-progress text wins even in revise mode. The
            // click goes through clearFocusAndRun so the keyboard closes before onSubmit runs.
            XfdmButton(
                text =
                    when {
                        state.syncInFlight -> "正在提交…"
                        state.isRevising -> "重新提交审核"
                        else -> "提交审核"
                    },
                onClick = { clearFocusAndRun(onSubmit) },
                modifier = Modifier.fillMaxWidth(),
                size = XfdmButtonSize.Large,
                colors = ButtonStyles.primary(),
                enabled = !state.syncInFlight,
            )
        }
    }
}

/**
 * 署名展示开关行。
 */
@Composable
private fun ContributorConsentRow(
    showContributor: Boolean,
    enabled: Boolean,
    onChange: (Boolean) -> Unit,
) {
    val colors = AppTheme.extendedColors()
    val materialTheme = MaterialTheme
    val shape = materialTheme.shapes.large
    // The card is clipped before the background so the surface fills the rounded shape, and the
    // border reuses the same shape so the outline matches.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(materialTheme.colorScheme.surface)
                .border(width = 1.dp, color = colors.stroke, shape = shape)
                .padding(SpacingTokens.cardPadding),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier =
                    Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(colors.brandSubtle),
                contentAlignment = Alignment.Center,
            ) {
                // contentDescription is null because the icon is decorative; the title and hint
                // text next to it carry the meaning for accessibility.
                Icon(
                    painter = painterResource(AppIcons.contributor),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = materialTheme.colorScheme.primary,
                )
            }
            Spacer(Modifier.size(SpacingTokens.itemSpacing))
            // The weight lets the text column take all the remaining width, which pushes the
            // switch to the end of the row and lets the hint wrap.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "展示我的署名",
                    color = colors.textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    style = materialTheme.typography.bodyMedium,
                )
                Text(
                    text = "入库后展示昵称与头像；关闭则显示「社区用户」，之后仍可更改。",
                    modifier = Modifier.padding(top = SpacingTokens.hintSpacing),
                    color = colors.textMuted,
                    style = materialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.size(SpacingTokens.itemSpacing))
            // The switch is stateless. It shows the passed showContributor value and reports flips
            // through onChange, which the caller turns into a draft update.
            XfdmSwitch(checked = showContributor, onCheckedChange = onChange, enabled = enabled)
        }
    }
}

/** 单个选项编辑行：字母按钮（选中 = 正确答案）+ 选项输入框。 */
@Composable
private fun OptionEditRow(
    label: String,
    text: String,
    selected: Boolean,
    enabled: Boolean,
    hasError: Boolean,
    onValueChange: (String) -> Unit,
    onSelect: () -> Unit,
) {
    val colors = AppTheme.extendedColors()
    val materialTheme = MaterialTheme
    val shape = ClickableModifiers.badgeShape
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing),
    ) {
        // The letter badge is the selectable target, marked as a radio button. Together with
        // selectableGroup on the parent column, the four badges form a single-choice group for
        // accessibility services. Fill, border and text colour all follow selected.
        Box(
            modifier =
                Modifier
                    .size(SpacingTokens.badgeSize)
                    .clip(shape)
                    .background(
                        if (selected) materialTheme.colorScheme.primary else materialTheme.colorScheme.surface,
                    ).border(
                        width = 1.dp,
                        color = if (selected) materialTheme.colorScheme.primary else colors.stroke,
                        shape = shape,
                    )
                    .selectable(
                        selected = selected,
                        enabled = enabled,
                        role = Role.RadioButton,
                        onClick = onSelect,
                    )
                    .semantics { contentDescription = "选项 $label，设为正确答案" },
            contentAlignment = Alignment.Center,
        ) {
            // On the primary-coloured badge the letter uses onPrimary for contrast; unselected
            // badges use the muted text colour.
            Text(
                text = label,
                color = if (selected) materialTheme.colorScheme.onPrimary else colors.text2,
                fontWeight = FontWeight.Bold,
                style = materialTheme.typography.labelLarge,
            )
        }
        // The text field takes the remaining row width. ImeAction.Next lets the keyboard move
        // focus on to the next field.
        XfdmTextField(
            value = text,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            placeholder = "选项 $label",
            isError = hasError,
            enabled = enabled,
            maxLines = 4,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
        )
    }
}

/** 某字段校验失败时的提示行。仅在 [SubmissionFormState.showValidation] 后展示。 */
@Composable
private fun FieldErrorText(
    state: SubmissionFormState,
    errors: Set<ExamSubmissionValidationError>,
    message: String,
) {
    // Renders nothing unless validation is being shown and at least one of the given errors is
    // present. The message text is decided by the caller, so the same line serves every field.
    if (!state.showValidation || state.validationErrors.none { it in errors }) return
    Text(
        text = message,
        modifier = Modifier.padding(start = SpacingTokens.hintSpacing),
        color = AppTheme.extendedColors().danger,
        style = MaterialTheme.typography.labelSmall,
    )
}

/**
 * Shared banner for info and error notices. Emphasized banners use the danger colour, with alpha
 * 0.3 for the border and 0.1 for the fill, plus a warning icon. Otherwise the banner uses brand
 * tones and an info icon.
 */
@Composable
private fun FormBanner(
    message: String,
    emphasized: Boolean = false,
) {
    val colors = AppTheme.extendedColors()
    val shape = MaterialTheme.shapes.medium
    val borderColor = if (emphasized) colors.danger.copy(alpha = 0.3f) else colors.strokeBrand
    val bgColor = if (emphasized) colors.danger.copy(alpha = 0.1f) else colors.brandSubtle
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(bgColor)
                .border(1.dp, borderColor, shape)
                .padding(SpacingTokens.cardPadding),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.fieldSpacing),
    ) {
        Icon(
            painter = painterResource(if (emphasized) AppIcons.warning else AppIcons.info),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = if (emphasized) colors.danger else MaterialTheme.colorScheme.primary,
        )
        // The weight lets long messages wrap within the row instead of pushing past the icon.
        Text(
            text = message,
            modifier = Modifier.weight(1f),
            color = if (emphasized) colors.danger else colors.textSub,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Section header with a title on the left and an optional trailing text on the right, used here
 * for character counters and the chosen answer.
 */
@Composable
private fun FormSectionLabel(
    title: String,
    trailing: String?,
) {
    val colors = AppTheme.extendedColors()
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = title,
            color = colors.textPrimary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleSmall,
        )
        // The weighted spacer pushes the trailing text to the right edge; with a null trailing,
        // only the title is drawn.
        Spacer(Modifier.weight(1f))
        if (trailing != null) {
            Text(
                text = trailing,
                color = colors.textSub,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/** 当前校验错误中是否含任一给定错误。 */
private fun SubmissionFormState.hasAnyError(vararg errors: ExamSubmissionValidationError): Boolean {
    // A linear scan that returns true on the first listed error found in validationErrors. With no
    // arguments it returns false. The screen uses it both for the field red-state flags and for
    // picking the option error message.
    for (error in errors) {
        if (validationErrors.contains(error)) {
            return true
        }
    }
    return false
}

/*
 * Renders the profile's account verification screen and a popup panel that explains why
 * verification exists. VerificationSection reads data?.examStatus, falling back to the profile's
 * email timestamp when there is no status, and turns it into a progress hero plus one card per
 * step: email, etiquette exam and comprehensive exam. Entry cards for question submission and the
 * sage area follow when the status allows them. Each card receives plain strings and a
 * VerificationStepState, which VerificationStepCard turns into colors through Quintuple
 * destructuring. Lock and cooldown checks go through isExpired and buildRevokedMessage, and exam
 * starts go upward through onStartExam, so the section keeps no state of its own.
 */
package com.obnetor.xfdm.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obnetor.xfdm.core.ui.component.XfdmMascotPanel
import com.obnetor.xfdm.core.ui.component.XfdmButton
import com.obnetor.xfdm.core.ui.component.XfdmButtonDefaults
import com.obnetor.xfdm.core.ui.component.XfdmButtonSize
import com.obnetor.xfdm.core.ui.component.XfdmPageHeader
import com.obnetor.xfdm.core.ui.component.debouncedClickableNoIndication
import com.obnetor.xfdm.domain.model.profile.ProfileExamPart
import app.session.UserProfile
import icons.AppIcons
import app.profile.ProfilePageData
import theme.AppShapes
import theme.AppTheme
import theme.SpacingTokens
import app.timeformat.TimeFormatter
import app.timestamps.IsoTimestampParser
import java.time.Instant

/**
 * Four intro entries that VerificationIntroPanel shows in list order. Each has an icon resource, a
 * heading and one or more paragraphs, and VerificationIntroEntryRow renders each paragraph as its
 * own Text block.
 */
private val guidelines = listOf(
    VerificationIntroEntry(
        AppIcons.etiquette,
        "礼仪题，想传达的是尊重",
        listOf(
            "题目以公序良俗和日常礼貌为基础，无需掌握冷门知识。即使 AI 已能快速解答大多数问题，我们仍希望借答题提醒大家：屏幕另一端，也是一位值得被尊重的人。",
            "多一点善意，留一点分寸。哪怕题目简单，只要能让我们在激动时多一丝冷静，就达到了初衷。"
        )
    ),
    VerificationIntroEntry(
        AppIcons.discussion,
        "讨论可以热烈，相处需要分寸",
        listOf(
            "你可以热情安利，也可以认真吐槽；可以喜欢同一部作品，也可以对同一个镜头有不同理解。",
            "我们希望这里是一个积极、有爱的动漫大家庭。请尊重彼此的边界与喜好，别让分歧变成人身攻击，也别让热爱淹没在争吵与谩骂中。"
        )
    ),
    VerificationIntroEntry(
        AppIcons.tradition,
        "延续传统，也一起建设社区",
        listOf(
            "综合知识考试是对早期弹幕网站答题传统的一次小小致敬。我们也希望借此与社区里的活跃伙伴一起，参与社区的建设与维护。"
        )
    ),
    VerificationIntroEntry(
        AppIcons.retry,
        "没通过？慢慢来就好",
        listOf(
            "冷却时间结束后就可以再次作答。设置冷却时间是为了保护服务器，并非增设准入门槛。放轻松，准备好了再来试试！"
        )
    )
)

/**
 * Stateless: every flag and label is computed again from profile, data and isBusy on each
 * recomposition, and clicks only call the callbacks. When data is null, email falls back to
 * profile.emailVerifiedAt, and both exams count as not passed, not locked and not next, so both
 * exam cards render Idle.
 */
@Composable
internal fun VerificationSection(
    profile: UserProfile,
    data: ProfilePageData?,
    isBusy: Boolean,
    onStartExam: (ProfileExamPart, String?) -> Unit,
    onSageAreaClick: () -> Unit,
    onExamSubmissionsClick: () -> Unit,
    onWhyExamClick: () -> Unit,
    onBackClick: () -> Unit
) {
    val status = data?.examStatus
    // A present status always wins, so status.emailVerified decides even when
    // profile.emailVerifiedAt says otherwise. The profile field is used only when status is null
    // or its emailVerified is null.
    val emailDone = status?.emailVerified ?: (profile.emailVerifiedAt != null)
    val etiquettePassed = status?.etiquettePassed ?: false
    val comprehensivePassed = status?.comprehensivePassed ?: false
    // Number of completed steps, from 0 to 3, used by the hero and by the check on the explainer
    // button. For example, email verified and etiquette passed with comprehensive not passed gives
    // 2.
    val passedCount = listOf(emailDone, etiquettePassed, comprehensivePassed).count { it }

    // isExpired is true while its timestamp still lies in the future, so this is true only while
    // the lock's end time is ahead of now. A null or unparsable lock time counts as not locked.
    val etiquetteLocked = isExpired(status?.etiquetteLockedUntil)
    // A locked exam also counts as available, so its card is drawn Actionable and shows the revoke
    // message with a disabled "已暂停" button instead of dropping to Idle.
    val etiquetteAvailable = etiquetteLocked || status?.nextPart == ProfileExamPart.Etiquette
    // Null when the exam is not locked, which makes the card's helper fall back to the default
    // text.
    val etiquetteRevokedText = buildRevokedMessage(
        locked = etiquetteLocked,
        reason = status?.etiquetteLockReason,
        until = status?.etiquetteLockedUntil
    )

    // Same derivation as the etiquette block, but from the comprehensive lock, reason and until
    // fields.
    val comprehensiveLocked = isExpired(status?.comprehensiveLockedUntil)
    val comprehensiveAvailable = comprehensiveLocked || status?.nextPart == ProfileExamPart.Comprehensive
    val comprehensiveRevokedText = buildRevokedMessage(
        locked = comprehensiveLocked,
        reason = status?.comprehensiveLockReason,
        until = status?.comprehensiveLockedUntil
    )

    Column(
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.medium),
        horizontalAlignment = Alignment.Start
    ) {
        XfdmPageHeader(
            title = "账号验证",
            onBackClick = onBackClick
        )
        // The hero shows the count as a number and as filled bar segments.
        VerificationProgressHero(progress = passedCount)

        // The email card passes no action, enabled or onClick, and its state is only Passed or
        // Idle, so the button row in VerificationStepCard never appears for it.
        VerificationStepCard(
            title = "邮箱验证",
            subtitle = if (emailDone) "已验证登录邮箱，可接收通知与找回账号" else "绑定并验证登录邮箱",
            state = if (emailDone) VerificationStepState.Passed else VerificationStepState.Idle,
            status = if (emailDone) "已完成" else "待处理"
        )
        // The button is enabled only when all four checks hold: the exam is not locked, it is the
        // server's nextPart, its cooldown end is not still in the future, and isBusy is false. The
        // click passes the cooldown timestamp to onStartExam, and that timestamp may be null.
        VerificationStepCard(
            title = "礼仪考试",
            subtitle = "社区礼仪基础 · 了解社区规则",
            state = when {
                // Passed is checked first, so a passed exam that is also locked or marked next
                // still renders Passed and shows no button row.
                etiquettePassed -> VerificationStepState.Passed
                etiquetteAvailable -> VerificationStepState.Actionable
                else -> VerificationStepState.Idle
            },
            status = when {
                etiquettePassed -> "已通过"
                // Lock is checked before nextPart, so a locked exam that is also next shows "已暂停"
                // rather than "待考试".
                etiquetteLocked -> "已暂停"
                status?.nextPart == ProfileExamPart.Etiquette -> "待考试"
                else -> "未开始"
            },
            action = when {
                // Lock is checked before cooldown. For example, an unlocked exam whose cooldown
                // ends an hour from now gets "冷却中", and its enabled flag is false for the same
                // reason.
                etiquetteLocked -> "已暂停"
                isExpired(status?.etiquetteCooldownUntil) -> "冷却中"
                else -> "开始考试"
            },
            helper = etiquetteRevokedText ?: "本次可直接开始",
            enabled = !etiquetteLocked &&
                status?.nextPart == ProfileExamPart.Etiquette &&
                !isExpired(status?.etiquetteCooldownUntil) &&
                !isBusy,
            onClick = { onStartExam(ProfileExamPart.Etiquette, status?.etiquetteCooldownUntil) }
        )
        // Mirrors the etiquette card field for field, using the comprehensive pass, lock and
        // cooldown values.
        VerificationStepCard(
            title = "综合考试",
            subtitle = "番剧综合知识 · 通过后解锁全部权限",
            state = when {
                comprehensivePassed -> VerificationStepState.Passed
                comprehensiveAvailable -> VerificationStepState.Actionable
                else -> VerificationStepState.Idle
            },
            status = when {
                comprehensivePassed -> "已通过"
                comprehensiveLocked -> "已暂停"
                status?.nextPart == ProfileExamPart.Comprehensive -> "待考试"
                else -> "未开始"
            },
            action = when {
                comprehensiveLocked -> "已暂停"
                isExpired(status?.comprehensiveCooldownUntil) -> "冷却中"
                else -> "开始考试"
            },
            helper = comprehensiveRevokedText ?: "本次可直接开始",
            enabled = !comprehensiveLocked &&
                status?.nextPart == ProfileExamPart.Comprehensive &&
                !isExpired(status?.comprehensiveCooldownUntil) &&
                !isBusy,
            onClick = { onStartExam(ProfileExamPart.Comprehensive, status?.comprehensiveCooldownUntil) }
        )

        // Compared with true so that a null status or a null flag hides the entry. This depends
        // only on the server flag, not on passedCount.
        if (status?.isFullyPassed == true) {
            ExamSubmissionEntry(
                onClick = onExamSubmissionsClick
            )
        }

        // Shown whenever the comprehensive exam is passed, regardless of email or etiquette
        // status.
        if (comprehensivePassed) {
            SageAreaEntry(
                onClick = onSageAreaClick
            )
        }

        // The explainer button is hidden only once all three steps count as done.
        if (passedCount < 3) {
            XfdmButton(
                text = "为什么要设计账号验证",
                onClick = onWhyExamClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("profile_verification_intro_entry"),
                size = XfdmButtonSize.Small,
                colors = XfdmButtonDefaults.tonal,
                leadingIcon = painterResource(AppIcons.verificationHelp)
            )
        }
    }
}

/** True when [timestamp] parses to an instant that lies after [now]. */
private fun isExpired(timestamp: String?, now: Instant = Instant.now()): Boolean {
    // The parsed instant, or null.
    val instant = IsoTimestampParser.parseOrNull(timestamp)
    // A null parse result gives false. With the default now, the answer depends on the wall clock,
    // but the passing of time alone does not trigger recomposition, so labels change only when the
    // caller recomposes.
    return instant != null && instant.isAfter(now)
}

/** Explains a revoked exam qualification, or returns null while it is not [locked]. */
private fun buildRevokedMessage(locked: Boolean, reason: String?, until: String?): String? {
    // No message for an unlocked exam, so callers can use ?: to supply their default helper.
    if (!locked) {
        return null
    }
    // A null or blank reason drops the prefix entirely. For a reason X, the message starts with
    // "因「X」，" followed by the fixed revoke text.
    val reasonPrefix = reason?.takeIf { !it.isBlank() }?.let { "因「$it」，" } ?: ""
    val untilText = TimeFormatter.formatMonthDayTimeString(until)
    // When untilText is null, the literal "到期" takes the place of the formatted time, so the
    // sentence stays whole even without a usable unlock time.
    return reasonPrefix + "资格已被撤销，" + (untilText ?: "到期") + " 后可重新答题。解锁后仍需重新通过考试"
}

/**
 * Draws one step as a card: icon box, title with status badge, and subtitle. The helper text and
 * action button appear only for the Actionable state, and enabled separately controls whether that
 * button can be pressed.
 */
@Composable
private fun VerificationStepCard(
    title: String,
    subtitle: String,
    state: VerificationStepState,
    status: String,
    action: String = "开始考试",
    helper: String = "",
    enabled: Boolean = false,
    onClick: () -> Unit = {}
) {
    val appTheme = AppTheme.colors
    val success = appTheme.success
    // Destructuring uses the data class component functions in declaration order: container, tint,
    // icon, badge container, badge text. Reordering the Quintuple arguments silently swaps colors.
    val (iconContainerColor, iconTint, iconRes, badgeContainerColor, badgeContentColor) = when (state) {
        // Passed uses the success color at 12% alpha for both backgrounds and full success for the
        // icon and badge text.
        VerificationStepState.Passed -> Quintuple(
            success.copy(alpha = 0.12f),
            success,
            AppIcons.stepPassed,
            success.copy(alpha = 0.12f),
            success
        )
        // Actionable uses the brand background with the primary color, and the same pending icon
        // as Idle.
        VerificationStepState.Actionable -> Quintuple(
            appTheme.brand400,
            MaterialTheme.colorScheme.primary,
            AppIcons.stepPending,
            appTheme.brand400,
            MaterialTheme.colorScheme.primary
        )
        // Idle uses a muted palette. The badge text uses textSub, which is a different value from
        // the icon's textMuted.
        VerificationStepState.Idle -> Quintuple(
            MaterialTheme.colorScheme.surfaceVariant,
            appTheme.textMuted,
            AppIcons.stepPending,
            MaterialTheme.colorScheme.surfaceVariant,
            appTheme.textSub
        )
    }

    SectionCard {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.medium)
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(MaterialTheme.shapes.medium)
                    .background(iconContainerColor),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    painter = painterResource(iconRes),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = iconTint
                )
            }
            // weight(1f) gives the text column the width left over after the fixed 40dp icon box.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(SpacingTokens.small),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = title,
                        color = appTheme.textPrimary,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyLarge
                    )
                    // Status badge
                    Box(
                        modifier = Modifier
                            .clip(AppShapes.xs)
                            .background(badgeContainerColor)
                            .padding(horizontal = SpacingTokens.small, vertical = SpacingTokens.xxSmall)
                    ) {
                        Text(
                            text = status,
                            color = badgeContentColor,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
                Text(
                    text = subtitle,
                    color = appTheme.textSub,
                    modifier = Modifier.padding(top = SpacingTokens.xSmall),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // Only Actionable cards get the divider, helper and button. A locked or cooling exam still
        // reaches here but passes enabled = false.
        if (state == VerificationStepState.Actionable) {
            HorizontalDivider(
                modifier = Modifier.padding(top = SpacingTokens.medium),
                thickness = 0.8.dp,
                color = appTheme.divider
            )
            // SpaceBetween pushes the helper to the start and the button to the end of the row.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = SpacingTokens.medium),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = helper,
                    color = appTheme.textMuted,
                    style = MaterialTheme.typography.bodySmall
                )
                XfdmButton(
                    text = action,
                    onClick = onClick,
                    size = XfdmButtonSize.Small,
                    colors = XfdmButtonDefaults.primary,
                    enabled = enabled
                )
            }
        }
    }
}

/**
 * Header showing completed steps out of three over a gradient, with a large faint glyph in the
 * corner.
 */
@Composable
private fun VerificationProgressHero(progress: Int) {
    val appTheme = AppTheme.colors
    // The gradient stops are the heroGradient colors with mediaElevated appended as the last stop.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.large)
            .background(
                brush = Brush.linearGradient(
                    colors = appTheme.heroGradient + appTheme.mediaElevated
                )
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // Large faint decorative glyph in the top-end corner
        Text(
            text = "稀",
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(10.dp, (-10).dp),
            color = appTheme.text2.copy(alpha = 0.06f),
            fontSize = 120.sp,
            fontWeight = FontWeight.Black,
            lineHeight = 120.sp
        )
        // The padded content column sits above the decorative glyph because it is drawn later in
        // the Box.
        Column(
            modifier = Modifier.padding(SpacingTokens.large)
        ) {
            Text(
                text = "验证进度",
                color = appTheme.text2.copy(alpha = 0.85f),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium
            )
            Row(
                modifier = Modifier.padding(top = SpacingTokens.xSmall),
                horizontalArrangement = Arrangement.spacedBy(SpacingTokens.xSmall),
                verticalAlignment = Alignment.Bottom
            ) {
                Text(
                    text = progress.toString(),
                    color = appTheme.text2,
                    style = MaterialTheme.typography.headlineLarge,
                    fontWeight = FontWeight.ExtraBold
                )
                // The literal 3 matches the three flags counted into passedCount.
                Text(
                    text = "/ 3 已完成",
                    modifier = Modifier.padding(bottom = SpacingTokens.xSmall),
                    color = appTheme.text2.copy(alpha = 0.7f),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium
                )
            }
            Text(
                text = "通过全部验证即可发弹幕、评论并解锁高级社区权限",
                color = appTheme.text2.copy(alpha = 0.8f),
                modifier = Modifier.padding(top = SpacingTokens.xSmall),
                style = MaterialTheme.typography.labelMedium
            )
            Row(
                modifier = Modifier
                    .padding(top = SpacingTokens.medium)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(SpacingTokens.small),
                verticalAlignment = Alignment.Top
            ) {
                // One segment per step. A segment is full color when index < progress and 28%
                // alpha otherwise, so progress 2 fills the first two. Any value of 3 or more fills
                // all three, and 0 or less fills none.
                repeat(3) { index ->
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(5.dp)
                            .clip(AppShapes.xs)
                            .background(
                                if (index < progress) {
                                    appTheme.text2
                                } else {
                                    appTheme.text2.copy(alpha = 0.28f)
                                }
                            )
                    )
                }
            }
        }
    }
}

@Composable
private fun ExamSubmissionEntry(
    onClick: () -> Unit
) {
    val appTheme = AppTheme.colors
    // The whole card is the click target, clicks are debounced with no ripple, and the test tag
    // lets UI tests find it.
    SectionCard(
        modifier = Modifier
            .testTag("profile_exam_submission_entry")
            .debouncedClickableNoIndication(onClick = onClick)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.medium)
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(MaterialTheme.shapes.medium)
                    .background(appTheme.brand400),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    painter = painterResource(AppIcons.examSubmission),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    text = "贡献一题",
                    color = appTheme.textPrimary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyLarge
                )
                Text(
                    text = "为综合考试出题，通过审核后录入题库",
                    color = appTheme.textSub,
                    modifier = Modifier.padding(top = SpacingTokens.xSmall),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Icon(
                painter = painterResource(AppIcons.chevronRight),
                contentDescription = "进入投稿管理",
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.primary
            )
        }
    }
}

@Composable
private fun SageAreaEntry(
    onClick: () -> Unit
) {
    val appTheme = AppTheme.colors
    // Same layout as the submission entry, but the background is the brand gradient with every
    // color at 12% alpha and a stroke border.
    SectionCard(
        modifier = Modifier
            .testTag("profile_sage_area_entry")
            .debouncedClickableNoIndication(onClick = onClick),
        brush = Brush.horizontalGradient(
            appTheme.brandGradient.map { color -> color.copy(alpha = 0.12f) }
        ),
        borderColor = appTheme.stroke
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.medium)
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(MaterialTheme.shapes.medium)
                    .background(appTheme.brand400),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    painter = painterResource(AppIcons.sageArea),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    text = "贤者专区",
                    color = appTheme.textPrimary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyLarge
                )
                Text(
                    text = "浏览仅对已通过账号开放的番剧",
                    color = appTheme.textSub,
                    modifier = Modifier.padding(top = SpacingTokens.xSmall),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Icon(
                painter = painterResource(AppIcons.chevronRight),
                contentDescription = "进入贤者专区",
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.primary
            )
        }
    }
}

/**
 * Lays out one guideline: icon on the left, and on the right a heading followed by each paragraph.
 */
@Composable
private fun VerificationIntroEntryRow(entry: VerificationIntroEntry) {
    val appTheme = AppTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.medium),
        verticalAlignment = Alignment.Top
    ) {
        // The 2dp top padding lowers the icon to sit nearer the first text line, since the row
        // aligns to the top.
        Icon(
            painter = painterResource(entry.icon),
            contentDescription = null,
            modifier = Modifier
                .padding(top = 2.dp)
                .size(20.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(SpacingTokens.small),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = entry.title,
                color = appTheme.textPrimary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyLarge
            )
            // Each paragraph becomes its own Text, spaced by the column's small gap.
            entry.paragraphs.forEach { paragraph ->
                Text(
                    text = paragraph,
                    color = appTheme.textBody,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

/**
 * onDismiss is wired to both the confirm button and the dismiss request, so either way of closing
 * the panel calls the same callback.
 */
@Composable
internal fun VerificationIntroPanel(
    onDismiss: () -> Unit
) {
    XfdmMascotPanel(
        mascotRes = R.drawable.img_verification_mascot,
        title = "为什么有账号验证",
        confirmText = "我知道啦",
        onConfirm = onDismiss,
        onDismissRequest = onDismiss,
        bodyContent = {
            Column(
                verticalArrangement = Arrangement.spacedBy(SpacingTokens.medium),
                horizontalAlignment = Alignment.Start
            ) {
                // An intro line comes first, then the guidelines in list order.
                Text(text = "用一个小小的答题仪式，和每一位新伙伴约定好相处的方式。", color = AppTheme.colors.textBody)
                guidelines.forEach { entry ->
                    VerificationIntroEntryRow(
                        entry = entry
                    )
                }
            }
        }
    )
}

/**
 * Holder for five values so that VerificationStepCard can choose all of a state's styling in one
 * when expression and destructure it.
 */
private data class Quintuple<A, B, C, D, E>(val first: A, val second: B, val third: C, val fourth: D, val fifth: E)

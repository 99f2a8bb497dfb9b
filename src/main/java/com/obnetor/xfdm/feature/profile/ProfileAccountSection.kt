/*
 * Renders the profile editing screen and keeps the user's unsaved edits in local saveable drafts,
 * reporting every change only through the caller's callbacks. The drafts are keyed to the
 * profile's id and its server values, so a new profile from the caller resets them. Saving
 * compares the trimmed drafts with the profile and sends a ProfileUpdateInput. A custom avatar
 * goes from the system photo picker into a pending URI, then through a crop overlay, then to
 * onUploadCustomAvatar. EmailManagementCard chooses one of three email states from the profile,
 * and CodeConfirmRow pairs a numeric code field with its confirm button, while `busy` disables the
 * text fields and the save, upload and email actions.
 */
package com.obnetor.xfdm.feature.profile

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.ButtonStyles
import com.obnetor.xfdm.core.ui.component.XfdmPageHeader
import com.obnetor.xfdm.core.ui.component.XfdmButton
import com.obnetor.xfdm.core.ui.component.XfdmButtonSize
import com.obnetor.xfdm.core.ui.component.XfdmDialog
import com.obnetor.xfdm.core.ui.component.XfdmTextField
import com.obnetor.xfdm.core.ui.component.xfdmClickable
import com.obnetor.xfdm.domain.repository.AvatarCropRect
import com.obnetor.xfdm.feature.profile.components.AvatarCropOverlay
import com.obnetor.xfdm.feature.profile.components.ProfileAvatar
import com.obnetor.xfdm.domain.model.profile.ProfileMembershipState
import app.profile.ProfileMembership
import app.profile.ProfilePageData
import app.profile.ProfilePresetAvatar
import app.profile.ProfileUpdateInput
import app.session.UserProfile
import app.badge.model.UserBadgeDisplay
import badge.resolveActiveBadge
import icons.AppIcons
import theme.AppTheme
import theme.SpacingTokens
import java.time.Instant

/**
 * Never changes `profile` itself: edits stay in drafts until a save callback fires. When pageData
 * is null, membership is computed locally from the profile and the preset picker is hidden.
 */
@Composable
fun AccountDetailSection(
    profile: UserProfile,
    badge: UserBadgeDisplay?,
    pageData: ProfilePageData?,
    busy: Boolean,
    onUpdateProfile: (ProfileUpdateInput) -> Unit,
    onUploadCustomAvatar: (String, AvatarCropRect) -> Unit,
    onRequestEmailVerification: () -> Unit,
    onConfirmEmailVerification: (String) -> Unit,
    onRequestEmailChange: (String) -> Unit,
    onConfirmEmailChange: (String) -> Unit,
    onMyBadgesClick: () -> Unit,
    onBackClick: () -> Unit,
) {
    val colors = AppTheme.colors
    // Not keyed to the profile, so an open dialog stays open across profile updates; only the
    // dialog's confirm and dismiss handlers close it.
    var showVipDialog by rememberSaveable { mutableStateOf(false) }
    // Keyed to the profile id, so switching accounts drops a half-finished crop. The URI is held
    // as a String so the default saver can keep it across recreation.
    var pendingCropUri by rememberSaveable(profile.id.toString()) { mutableStateOf<String?>(null) }

    // A null URI means the user cancelled, and the previous state is kept. A non-null URI sets
    // pendingCropUri, which opens AvatarCropOverlay at the end of this function.
    val pickImageLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
    ) { uri: Uri? ->
        if (uri != null) {
            pendingCropUri = uri.toString()
        }
    }

    // Server-provided membership wins. Otherwise it is derived from the expiry, the permanent flag
    // and the current time, which is read again on every recomposition.
    val membership = pageData?.membership
        ?: ProfileMembership.resolve(profile.vipExpiresAt, Instant.now(), profile.vipIsPermanent)
    // Any membership state other than None unlocks the custom avatar upload.
    val isVip = membership.state != ProfileMembershipState.None
    // Shared by the avatar badge and the upload row. It does nothing while busy, opens the
    // image-only picker for members and shows the membership dialog for everyone else.
    val launchCustomAvatarPicker = {
        if (!busy) {
            if (isVip) {
                pickImageLauncher.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                )
            } else {
                showVipDialog = true
            }
        }
    }

    // Each draft is keyed to the profile id and the matching server value. If the saved value
    // comes back changed, the draft resets to it; otherwise user edits survive recomposition and
    // recreation.
    var nicknameDraft by rememberSaveable(profile.id.toString(), profile.displayName) {
        mutableStateOf(profile.displayName.orEmpty())
    }
    var usernameDraft by rememberSaveable(profile.id.toString(), profile.username) {
        mutableStateOf(profile.username)
    }
    var avatarUrlDraft by rememberSaveable(profile.id.toString(), profile.avatarUrl) {
        mutableStateOf(profile.avatarUrl)
    }
    // Comparisons use trimmed text, so padding alone is not an edit: with displayName "Ann" and a
    // draft of "Ann  ", normalizedNickname is "Ann" and the form stays clean.
    val normalizedNickname = nicknameDraft.trim()
    val normalizedUsername = usernameDraft.trim()
    // A null displayName compares as empty, so an empty nickname field over an unset nickname is
    // not dirty. avatarUrl is compared untrimmed, including null against null.
    val dirty = normalizedNickname != profile.displayName.orEmpty() ||
        normalizedUsername != profile.username ||
        avatarUrlDraft != profile.avatarUrl
    // Guarded again by dirty and busy, so both save buttons can share it safely. The username is
    // always sent trimmed and a blank nickname becomes null. avatarUrl is sent only when it
    // differs from the profile, and is null otherwise.
    val saveProfile = {
        if (dirty && !busy) {
            onUpdateProfile(
                ProfileUpdateInput(
                    username = normalizedUsername,
                    displayName = normalizedNickname.ifBlank { null },
                    avatarUrl = avatarUrlDraft.takeIf { it != profile.avatarUrl },
                ),
            )
        }
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.medium),
        horizontalAlignment = Alignment.Start,
    ) {
        // The header button and the bottom button call the same saveProfile with the same enable
        // rule, so they always agree.
        XfdmPageHeader(
            title = "\u7f16\u8f91\u8d44\u6599",
            onBackClick = onBackClick,
        ) {
            // Its label switches while busy, and it is disabled unless there are unsaved edits.
            XfdmButton(
                text = if (busy) "\u4fdd\u5b58\u4e2d" else "\u4fdd\u5b58",
                onClick = saveProfile,
                size = XfdmButtonSize.Small,
                colors = ButtonStyles.tonal(),
                enabled = dirty && !busy,
            )
        }

        SectionCard {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // BottomEnd places the small upload badge over the avatar's corner. The preview
                // shows avatarUrlDraft, so a chosen preset appears before saving; a custom upload
                // does not touch the draft.
                Box(contentAlignment = Alignment.BottomEnd) {
                    ProfileAvatar(
                        avatarUrl = avatarUrlDraft,
                        size = 82.dp,
                    )

                    // The surface-colored border separates the badge from the avatar. Clicks are
                    // disabled while busy, and launchCustomAvatarPicker checks busy as well.
                    Box(
                        modifier = Modifier
                            .size(28.dp)
                            .clip(CircleShape)
                            .border(2.5.dp, MaterialTheme.colorScheme.surface, CircleShape)
                            .background(Brush.horizontalGradient(colors.brandGradient))
                            .xfdmClickable(
                                enabled = !busy,
                                onClick = launchCustomAvatarPicker,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            painter = painterResource(AppIcons.uploadAvatar),
                            contentDescription = "\u4e0a\u4f20\u81ea\u5b9a\u4e49\u5934\u50cf",
                            modifier = Modifier.size(15.dp),
                            tint = colors.onBrand,
                        )
                    }
                }

                // A fixed caption under the avatar; it is shown even when the preset picker is
                // hidden.
                Text(
                    text = "\u9009\u62e9\u4e00\u4e2a\u9884\u8bbe\u5934\u50cf",
                    color = colors.text3,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = SpacingTokens.medium),
                )
            }

            // Shown only when pageData carries a non-empty preset list. A null draft is passed as
            // an empty string, and choosing a preset replaces avatarUrlDraft with that preset's
            // url.
            pageData?.presetAvatars?.takeIf { it.isNotEmpty() }?.let { presets ->
                PresetAvatarPicker(
                    avatars = presets,
                    selectedConfig = avatarUrlDraft.orEmpty(),
                    onSelect = { avatarUrlDraft = it },
                    modifier = Modifier.padding(top = SpacingTokens.medium),
                )
            }

            // The whole row opens the picker; the button inside only renders the label.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = SpacingTokens.medium)
                    .alpha(if (busy) 0.5f else 1f)
                    .xfdmClickable(
                        enabled = !busy,
                        onClick = launchCustomAvatarPicker,
                    )
                    .padding(vertical = SpacingTokens.small)
                    .testTag("profile_custom_avatar_entry"),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                XfdmButton(
                    text = "\u4e0a\u4f20\u81ea\u5b9a\u4e49\u5934\u50cf",
                    onClick = null,
                    size = XfdmButtonSize.Small,
                    colors = ButtonStyles.tonal(),
                    iconRes = AppIcons.uploadAvatar,
                )
                // The membership pill is shown to every user, members included; it is decoration
                // inside the clickable row.
                Box(
                    modifier = Modifier
                        .padding(start = SpacingTokens.xSmall)
                        .clip(RoundedCornerShape(50))
                        .background(Brush.horizontalGradient(colors.brandGradient))
                        .padding(horizontal = SpacingTokens.small, vertical = SpacingTokens.tiny),
                ) {
                    Text(
                        text = "\u4f1a\u5458\u4e13\u5c5e",
                        color = colors.onBrand,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }

        SectionCard {
            // take(16) caps the draft, so pasting 20 characters keeps the first 16 and the counter
            // never shows more than 16. The counter counts the untrimmed draft, spaces included.
            XfdmTextField(
                value = nicknameDraft,
                onValueChange = { nicknameDraft = it.take(16) },
                label = "\u6635\u79f0",
                modifier = Modifier.fillMaxWidth(),
                placeholder = "\u8bbe\u7f6e\u6635\u79f0",
                supportingText = "${nicknameDraft.length} / 16",
                enabled = !busy,
                loading = busy,
                singleLine = true,
            )
            // The username has no length cap or character filter here; it is only trimmed when
            // saved.
            XfdmTextField(
                value = usernameDraft,
                onValueChange = { usernameDraft = it },
                label = "\u7528\u6237\u540d",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = SpacingTokens.medium),
                enabled = !busy,
                loading = busy,
                singleLine = true,
                leadingIcon = {
                    Text(
                        text = "@",
                        color = colors.text3,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                },
            )
            // The hint text depends only on profile.needsUsernameChange, not on the draft.
            Text(
                text = if (profile.needsUsernameChange) {
                    "\u5f53\u524d\u7528\u6237\u540d\u9700\u8981\u66f4\u65b0"
                } else {
                    "\u7528\u6237\u540d\u4fee\u6539\u53ef\u80fd\u53d7\u51b7\u5374\u9650\u5236"
                },
                color = colors.text3,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = SpacingTokens.xSmall),
            )
        }

        // Resolved against the current time on each recomposition; a null result shows the
        // placeholder label below.
        val activeBadge = resolveActiveBadge(badge, Instant.now())
        // This row stays clickable while busy, unlike the editing controls.
        SectionCard {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("profile_my_badges_entry")
                    .xfdmClickable(onClick = onMyBadgesClick),
                horizontalArrangement = Arrangement.spacedBy(SpacingTokens.medium),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    painter = painterResource(AppIcons.badge),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = colors.text2,
                )
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "\u6211\u7684\u5fbd\u7ae0",
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.SemiBold,
                        color = colors.textPrimary,
                    )
                    Text(
                        text = activeBadge?.name ?: "\u672a\u4f69\u6234",
                        color = colors.text3,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = SpacingTokens.tiny),
                    )
                }
                Icon(
                    painter = painterResource(AppIcons.chevronRight),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = colors.text4,
                )
            }
        }

        // The email card keeps its own drafts and callbacks, which are separate from the profile
        // save flow.
        EmailManagementCard(
            profile = profile,
            busy = busy,
            onRequestEmailVerification = onRequestEmailVerification,
            onConfirmEmailVerification = onConfirmEmailVerification,
            onRequestEmailChange = onRequestEmailChange,
            onConfirmEmailChange = onConfirmEmailChange,
        )

        // The primary save at the bottom uses the same saveProfile and enable rule as the header
        // button.
        XfdmButton(
            text = if (busy) "\u4fdd\u5b58\u4e2d..." else "\u4fdd\u5b58\u4fee\u6539",
            onClick = saveProfile,
            modifier = Modifier.fillMaxWidth(),
            size = XfdmButtonSize.Large,
            colors = ButtonStyles.primary(),
            enabled = dirty && !busy,
        )
    }

    // Only launchCustomAvatarPicker opens this dialog, for non-members; both confirm and dismiss
    // just close it.
    XfdmDialog(
        visible = showVipDialog,
        title = "\u4f1a\u5458\u4e13\u5c5e\u529f\u80fd",
        confirmText = "\u77e5\u9053\u4e86",
        onConfirm = { showVipDialog = false },
        onDismissRequest = { showVipDialog = false },
        text = "\u81ea\u5b9a\u4e49\u5934\u50cf\u662f\u4f1a\u5458\u4e13\u5c5e\u529f\u80fd\uff0c\u5f00\u901a\u4f1a\u5458\u540e\u5373\u53ef\u4e0a\u4f20\u81ea\u5df1\u7684\u5934\u50cf\u3002",
        iconRes = AppIcons.membership,
    )

    // Clears pendingCropUri before uploading, which removes the overlay whatever the upload does.
    // The captured `uri` is still passed after the state is cleared. Dismissing discards the pick
    // without uploading.
    pendingCropUri?.let { uri ->
        AvatarCropOverlay(
            imageUri = uri,
            onCropConfirmed = { cropRect ->
                pendingCropUri = null
                onUploadCustomAvatar(uri, cropRect)
            },
            onDismiss = { pendingCropUri = null },
        )
    }
}

/**
 * Shows presets as a horizontally scrolling grid three items tall. An option counts as selected
 * when its url equals selectedConfig exactly.
 */
@Composable
fun PresetAvatarPicker(
    avatars: List<ProfilePresetAvatar>,
    selectedConfig: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .testTag("profile_preset_avatar_picker"),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.small),
    ) {
        // Presets are laid out in columns of three; a short last column is padded with spacers.
        for (column in avatars.chunked(3)) {
            // One size shared by options and filler spacers, so every cell lines up.
            val itemSize = 54.dp
            Column(
                modifier = Modifier
                    .width(itemSize)
                    .testTag("profile_preset_avatar_column"),
                verticalArrangement = Arrangement.spacedBy(SpacingTokens.small),
            ) {
                // Each option receives, in order, its url, whether that url matches
                // selectedConfig, a click lambda reporting the url, and a sized, tagged modifier.
                for (avatar in column) {
                    AvatarOption(
                        avatar.url,
                        avatar.url == selectedConfig,
                        { onSelect(avatar.url) },
                        Modifier
                            .size(itemSize)
                            .testTag("profile_preset_avatar_option_" + avatar.url),
                    )
                }
                // Pads a short last column to equal height. With 7 presets, chunked(3) gives
                // columns of 3, 3 and 1, so the last column gets 3 - 1 = 2 spacers; full columns
                // get repeat(0).
                repeat(3 - column.size) {
                    Spacer(Modifier.size(itemSize))
                }
            }
        }
    }
}

/**
 * needsEmailSetup is checked first, so the change flow wins even when emailVerifiedAt is null.
 * Otherwise a null emailVerifiedAt shows the verification flow, and any other profile shows a
 * verified marker.
 */
@Composable
fun EmailManagementCard(
    profile: UserProfile,
    busy: Boolean,
    onRequestEmailVerification: () -> Unit,
    onConfirmEmailVerification: (String) -> Unit,
    onRequestEmailChange: (String) -> Unit,
    onConfirmEmailChange: (String) -> Unit,
) {
    // The drafts are not keyed to the profile, so they persist when the card switches branches.
    // This card does not clear them after a callback.
    var verificationCode by rememberSaveable { mutableStateOf("") }
    var newEmail by rememberSaveable { mutableStateOf("") }
    var changeCode by rememberSaveable { mutableStateOf("") }

    SectionCard {
        val colors = AppTheme.colors
        Text(
            text = "\u90ae\u7bb1\u4e0e\u5b89\u5168",
            color = colors.textPrimary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        // A null email shows a placeholder label instead.
        Text(
            text = profile.email ?: "\u5c1a\u672a\u7ed1\u5b9a\u90ae\u7bb1",
            color = colors.text3,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = SpacingTokens.xSmall),
        )
        if (profile.needsEmailSetup) {
            XfdmTextField(
                value = newEmail,
                onValueChange = { newEmail = it },
                label = "\u65b0\u90ae\u7bb1",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = SpacingTokens.medium),
                enabled = !busy,
                loading = busy,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            )
            // Sends the trimmed address. A blank field such as "  " keeps the button disabled; the
            // email keyboard type is the only other help, and no format check is made here.
            XfdmButton(
                text = "\u53d1\u9001\u6362\u7ed1\u9a8c\u8bc1\u7801",
                onClick = { onRequestEmailChange(newEmail.trim()) },
                modifier = Modifier
                    .padding(top = SpacingTokens.small)
                    .fillMaxWidth(),
                size = XfdmButtonSize.Large,
                colors = ButtonStyles.primary(),
                enabled = newEmail.isNotBlank() && !busy,
            )
            // Can be pressed whenever a code is typed, whether or not a change code was requested;
            // the code is trimmed before onConfirmEmailChange.
            CodeConfirmRow(
                value = changeCode,
                onValueChange = { changeCode = it },
                buttonLabel = "\u786e\u8ba4\u6362\u7ed1",
                enabled = changeCode.isNotBlank() && !busy,
                busy = busy,
                onClick = { onConfirmEmailChange(changeCode.trim()) },
                modifier = Modifier.padding(top = SpacingTokens.small),
            )
        } else if (profile.emailVerifiedAt == null) {
            // Needs no input, so only busy disables it.
            XfdmButton(
                text = "\u53d1\u9001\u90ae\u7bb1\u9a8c\u8bc1\u7801",
                onClick = onRequestEmailVerification,
                modifier = Modifier
                    .padding(top = SpacingTokens.medium)
                    .fillMaxWidth(),
                size = XfdmButtonSize.Large,
                colors = ButtonStyles.primary(),
                enabled = !busy,
            )
            // Confirms with the trimmed verification code; typing alone does not send anything.
            CodeConfirmRow(
                value = verificationCode,
                onValueChange = { verificationCode = it },
                buttonLabel = "\u786e\u8ba4\u9a8c\u8bc1",
                enabled = verificationCode.isNotBlank() && !busy,
                busy = busy,
                onClick = { onConfirmEmailVerification(verificationCode.trim()) },
                modifier = Modifier.padding(top = SpacingTokens.small),
            )
        } else {
            // Passed no click handler; it only shows the verified state in the success accent.
            XfdmButton(
                text = "\u90ae\u7bb1\u5df2\u9a8c\u8bc1",
                onClick = null,
                size = XfdmButtonSize.Small,
                colors = ButtonStyles.accent(AppTheme.colors.success),
                modifier = Modifier.padding(top = SpacingTokens.medium),
            )
        }
    }
}

/**
 * `enabled` controls only the button and `busy` controls only the field; callers pass enabled as a
 * non-blank code and not busy. Bottom alignment lines the button up with the field's lower edge
 * below its label.
 */
@Composable
fun CodeConfirmRow(
    value: String,
    onValueChange: (String) -> Unit,
    buttonLabel: String,
    enabled: Boolean,
    busy: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.small),
        verticalAlignment = Alignment.Bottom,
    ) {
        // weight(1f) gives the field whatever width is left after the 112dp button and the
        // spacing. The number keyboard is a hint only and does not filter what is typed.
        XfdmTextField(
            value = value,
            onValueChange = onValueChange,
            label = "\u9a8c\u8bc1\u7801",
            modifier = Modifier.weight(1f),
            enabled = !busy,
            loading = busy,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        XfdmButton(
            text = buttonLabel,
            onClick = onClick,
            modifier = Modifier.width(112.dp),
            size = XfdmButtonSize.Large,
            colors = ButtonStyles.primary(),
            enabled = enabled,
        )
    }
}

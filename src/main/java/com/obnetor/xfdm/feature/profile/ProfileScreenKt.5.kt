package com.obnetor.xfdm.feature.profile

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.obnetor.xfdm.core.ui.component.ButtonDefaults2
import com.obnetor.xfdm.core.ui.component.XfdmAdBadge
import com.obnetor.xfdm.core.ui.component.XfdmButton
import com.obnetor.xfdm.core.ui.component.XfdmButtonSize
import com.obnetor.xfdm.core.ui.component.XfdmCoverImageFromUrl
import com.obnetor.xfdm.core.ui.component.debouncedClickableNoIndication
import com.obnetor.xfdm.domain.model.profile.ProfileSection

import dravovex.OperationalAdMaterial
import icons.AppIcons
import theme.AppTheme
import theme.SpacingTokens

@Composable
fun ProfileAdBanner(
    material: OperationalAdMaterial,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val extendedColors = AppTheme.extendedColors
    Box(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(3.1181817f)
            .clip(MaterialTheme.shapes.large)
            .border(
                BorderStroke(0.7.dp, extendedColors.background1),
                MaterialTheme.shapes.large,
            )
            .debouncedClickableNoIndication(onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        // Box draws its children in order, so the image sits below the scrim, badge and title.
        XfdmCoverImageFromUrl(
            title = material.title,
            imageUrl = material.imageUrl,
            contentDescription = material.altText ?: material.title,
            modifier = Modifier.fillMaxSize(),
            placeholder = {},
        )
        // Fades from transparent at the top to 72% scrim at the bottom so the bottom title stays
        // readable over any image.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            androidx.compose.ui.graphics.Color.Transparent,
                            extendedColors.mediaScrim.copy(alpha = 0.72f),
                        ),
                    ),
                ),
        )
        XfdmAdBadge(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(SpacingTokens.large),
        )
        Text(
            text = material.title,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(SpacingTokens.xs),
            color = extendedColors.onMedia.copy(alpha = 0.9f),
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun VerificationStrip(
    completed: Int,
    remaining: String,
    onClick: () -> Unit,
) {
    val extendedColors = AppTheme.extendedColors
    Row(
        modifier = Modifier.padding(SpacingTokens.medium),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.medium),
    ) {
        // A 38dp tile around a 20dp icon leaves a 9dp margin on each side.
        Box(
            modifier = Modifier
                .size(38.dp)
                .clip(MaterialTheme.shapes.medium)
                .background(
                    color = extendedColors.official2.copy(alpha = 0.14f),
                ),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(AppIcons.verificationIcon()),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = extendedColors.official2,
            )
        }
        // Weight makes the text column take all width left over, so the button keeps its natural
        // size at the end.
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text(
                text = "账号验证 · $completed / 3 已完成",
                color = extendedColors.textPrimary,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "还有${remaining}未完成，去解锁全部社区权限",
                modifier = Modifier.padding(top = SpacingTokens.small),
                color = extendedColors.text3,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        XfdmButton(
            text = "去完成",
            onClick = onClick,
            size = XfdmButtonSize.Small,
            colors = ButtonDefaults2.accentColors(extendedColors.official2),
        )
    }
}

// Callbacks and transitions used by the profile screen's composables.
private object ProfileShared {
    fun onSectionClick(
        section: ProfileSection,
        onSectionSelected: (ProfileSection) -> Unit,
        localPage: MutableState<ProfileLocalPage>,
    ) {
        // Repeated Account clicks step the local page back one level: MyBadges goes to
        // AccountDetail, and AccountDetail goes to Hub. Any other case, including other pages,
        // reports Account upward instead of changing the local page.
        when {
            section == ProfileSection.Account && localPage.value == ProfileLocalPage.MyBadges ->
                localPage.value = ProfileLocalPage.AccountDetail
            section == ProfileSection.Account && localPage.value == ProfileLocalPage.AccountDetail ->
                localPage.value = ProfileLocalPage.Hub
            else -> onSectionSelected(ProfileSection.Account)
        }
    }

    // Moving to a target with a larger span slides forward, otherwise backward.
    fun AnimatedContentTransitionScope<ProfileContentTarget>.contentTransition(): ContentTransform =
        directionalTransition(targetState.columnSpan > initialState.columnSpan)

    fun onToggleChange(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    fun readToggle(state: MutableState<Boolean>): Boolean = state.value

    /**
     * These no-op callbacks ignore their argument.
     */
    fun emptyAction() = Unit

    fun emptyTimestampAction(value: Long) = Unit

    fun emptySectionAction(section: ProfileSection) = Unit
}

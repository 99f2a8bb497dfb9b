package com.obnetor.xfdm.feature.profile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.profile.ProfileExamStatus
import app.profile.ProfileFavoriteAnime
import app.profile.ProfileFavoriteSummary
import app.profile.ProfileMembership
import com.obnetor.xfdm.core.ui.component.PosterCard
import com.obnetor.xfdm.core.ui.component.XfdmSectionHeader
import com.obnetor.xfdm.core.ui.component.debouncedClickableNoIndication
import com.obnetor.xfdm.feature.profile.components.profileVipCard
import theme.AppTheme
import theme.SpacingTokens

// Profile screen composables: the favorites preview, the verification strip and the VIP card.

@Composable
fun FavoritesPreview(
    summary: ProfileFavoriteSummary,
    favorites: List<ProfileFavoriteAnime>,
    loading: Boolean,
    onSeeAll: () -> Unit,
    onItemClick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The count comes from summary.total, not the list, so it can exceed the eight cards
        // shown.
        XfdmSectionHeader(
            title = "我的收藏",
            count = "${summary.total} 部",
            actionLabel = "全部",
            onAction = onSeeAll,
        )
        // Loading is checked first, so an empty list still loading shows the loading state, not
        // the empty message.
        when {
            loading -> ProfileLoadingState("正在加载收藏")
            favorites.isEmpty() -> ProfileEmptyState("还没有收藏番剧")
            else -> Column(verticalArrangement = Arrangement.spacedBy(SpacingTokens.vertical())) {
                // At most eight favorites show, in rows of four: six items give a full row and a
                // row of two, padded by two spacers.
                favorites.take(8).chunked(4).forEach { chunk ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.horizontal()),
                        verticalAlignment = Alignment.Top,
                    ) {
                        chunk.forEach { item ->
                            PosterCard(
                                title = item.title,
                                coverUrl = item.coverUrl,
                                onClick = { onItemClick(item.animeId) },
                                modifier = Modifier.weight(1f),
                                score = item.bangumiScore,
                                statusTag = favoriteStatusLabel(item.status),
                            )
                        }
                        // Pad a short last row so every card keeps the same width.
                        repeat(4 - chunk.size) {
                            Spacer(modifier = Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun HubVipCard(
    membership: ProfileMembership,
    onAction: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Title and action label both follow isVip, so members and non-members each get a matching
    // pair.
    profileVipCard(
        title = if (isVip(membership)) "稀饭会员" else "开通稀饭会员",
        subtitle = membershipLabel(membership),
        actionLabel = if (isVip(membership)) "管理" else "立即开通",
        modifier = modifier.debouncedClickableNoIndication(action = onAction),
    )
}

@Composable
fun VerificationStrip(
status: ProfileExamStatus?,
onAction: () -> Unit,
modifier: Modifier = Modifier,
) {
    // Returning early hides the strip when there is no status or every step is done, and lets
    // status be used as non-null below.
    if (status == null || isComplete(status)) return
    val neutral = AppTheme.extendedColors
    // Counts finished steps out of three, so this ranges from 0 to 3.
    val completedCount = listOf(
        status.emailVerified,
        status.etiquettePassed,
        status.comprehensivePassed,
    ).count { it }
    // With no next part set, the strip falls back to a generic continue label.
    val nextPart = status.nextPart?.let(::examPartLabel) ?: "继续认证"
    val tint = neutral.official2
    val background = tint.copy(alpha = 0.06f)
    Surface(
        modifier = modifier.fillMaxWidth().debouncedClickableNoIndication(action = onAction),
        shape = MaterialTheme.shapes.large,
        color = background,
        border = BorderStroke(0.8.dp, tint.copy(alpha = 0.3f)),
    ) {
        VerificationStrip(neutral, onAction, completedCount, nextPart)
    }
}

/*
 * Home-feed building blocks that forward every tap to the callbacks they receive and keep no state
 * of their own. The poster card passes one anime to the shared poster component and turns its
 * episode counts into a badge text. The two corner badges for schedule cards share one private
 * label style and differ only in text and fill colour. The announcement banner routes a tap on its
 * body to onClick and a tap on its close button to onDismiss along with the announcement id.
 */
package com.obnetor.xfdm.feature.home.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.home.HomeAnimeCard
import com.obnetor.xfdm.core.ui.component.XfdmPosterCard
import com.obnetor.xfdm.core.ui.component.debouncedClickable
import icons.AppIcons
import theme.SpacingTokens

/** One anime of a home section: its poster, title and score; a tap hands the card on. */
@Composable
fun HomeAnimePosterCard(anime: HomeAnimeCard, modifier: Modifier = Modifier, onClick: (HomeAnimeCard) -> Unit) {
    // With currentEpisodes 8 on an unfinished show, the badge reads "更新至8集". On a finished show
    // with currentEpisodes 12 and no totalEpisodes, it falls back to "全12集". When currentEpisodes
    // is null, no badge is passed at all.
    XfdmPosterCard(
        title = anime.title,
        imageUrl = anime.coverUrl,
        onClick = { onClick(anime) },
        modifier = modifier,
        score = anime.bangumiScore,
        badge = anime.currentEpisodes?.let { current ->
            if (anime.isFinished) "全${anime.totalEpisodes ?: current}集" else "更新至${current}集"
        },
    )
}

/**
 * Shared by both public badges: white small-label text on a rounded fill of the given colour, with
 * the caller's modifier applied before the background so outer size and placement stay the
 * caller's.
 */
@Composable
private fun CornerBadge(text: String, color: Color, modifier: Modifier) {
    Text(
        text = text,
        modifier = modifier
            .background(color, RoundedCornerShape(4.dp))
            .padding(horizontal = SpacingTokens.small, vertical = 2.dp),
        color = Color.White,
        style = MaterialTheme.typography.labelSmall,
    )
}

/** Marks a schedule card whose broadcast is paused. */
@Composable
fun HiatusBadge(text: String, modifier: Modifier = Modifier) = CornerBadge(text, Color(0xFF8A8A8A), modifier)

/** Marks a schedule card that got a new episode today. */
@Composable
fun UpdatedBadge(modifier: Modifier = Modifier) = CornerBadge("今日更新", Color(0xFFE5533D), modifier)

/** An announcement shown inside the feed; [item] is the announcement id handed to [onDismiss]. */
@Composable
fun HomeAnnouncementBanner(
    item: String,
    title: String,
    message: String?,
    onDismiss: (String) -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The whole surface is tappable through debouncedClickable, so rapid repeat taps on the body
    // are not all forwarded to onClick.
    Surface(
        modifier = modifier.fillMaxWidth().debouncedClickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        // Only the start edge is padded so the close button can sit flush with the end edge.
        Row(Modifier.padding(start = SpacingTokens.medium), verticalAlignment = Alignment.CenterVertically) {
            // Decorative icon, so it has no content description. The title carries the meaning.
            Icon(painterResource(AppIcons.announcement), contentDescription = null, modifier = Modifier.size(18.dp))
            // The text column takes all width left after the icon and button, keeping the close
            // button pinned at the end however long the title is.
            Column(Modifier.weight(1f).padding(SpacingTokens.medium)) {
                Text(title, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A null or blank message drops the second line, leaving a title-only banner.
                if (!message.isNullOrBlank()) {
                    Text(message, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
            // Dismiss hands back the announcement id rather than closing anything itself; removing
            // the banner is up to the caller.
            IconButton(onClick = { onDismiss(item) }) {
                Icon(painterResource(AppIcons.close), contentDescription = "关闭", modifier = Modifier.size(16.dp))
            }
        }
    }
}

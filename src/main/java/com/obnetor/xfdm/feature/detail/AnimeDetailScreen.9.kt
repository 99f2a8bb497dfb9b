package com.obnetor.xfdm.feature.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImageContent
import coil3.compose.SubcomposeAsyncImageScope
import com.obnetor.xfdm.core.ui.component.ButtonStyle
import com.obnetor.xfdm.core.ui.component.XfdmErrorDiagnostics
import com.obnetor.xfdm.core.ui.component.errorView
import icons.AppIcons
import anime.detail.AnimeDetail
import anime.detail.AnimeDetailPayload
import schedule.formatResumeStatus
import theme.AppTheme
import theme.SpacingTokens
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

internal fun formatSubtitle(anime: AnimeDetail): String {
    // Keeps only the year-month prefix, so "2023-04-15" becomes "2023年04月"; a null date or one
    // shorter than 7 characters falls back to the release year.
    val date = anime.releaseDate?.takeIf { it.length >= 7 }?.take(7)?.replace("-", "年")?.plus("月")
        ?: anime.releaseYear?.let { "${it}年" }
    // Null parts are dropped, so no stray " · " separators appear.
    return listOfNotNull(date, anime.region, seasonProgressText(anime)).joinToString(" · ")
}

@Composable
private fun NotFoundContent(
    state: AnimeDetailUiState,
    onRetry: () -> Unit,
    paddingValues: BoxScope,
) {
    val icons = AppIcons
    errorView(
        modifier = Modifier.fillMaxSize(),
        title = "没有找到番剧",
        detail = "番剧 ID ${(state as AnimeDetailUiState.NotFound).animeId} 不存在或暂不可访问。",
        icon = painterResource(icons.notFoundIcon()),
        retryLabel = "重试",
        retryIcon = painterResource(icons.retryIcon()),
        onRetry = onRetry,
    )
}

// Shows the loaded logo, or the text title when the logo fails to load.
@Composable
private fun DetailLogoContent(
    title: String,
    imageScope: SubcomposeAsyncImageScope,
) {
    val state by imageScope.painter.state.collectAsState()
    when (state) {
        is AsyncImagePainter.State.Success -> {
            imageScope.SubcomposeAsyncImageContent()
        }

        is AsyncImagePainter.State.Error -> {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
                renderDetailTextTitle(title)
            }
        }

        else -> Unit
    }
}

@Composable
internal fun LoadStateContent(
    diagnostics: XfdmErrorDiagnostics?,
    state: AnimeDetailUiState,
    onRetry: () -> Unit,
    buttonStyle: ButtonStyle?,
    paddingValues: BoxScope,
) {
    val icons = AppIcons
    errorView(
        modifier = Modifier.fillMaxSize(),
        title = if (diagnostics == null) "加载失败" else null,
        detail = (state as AnimeDetailUiState.Error).message,
        icon = painterResource(icons.notFoundIcon()),
        retryLabel = "重试".takeIf { state.isCanRetry },
        retryIcon = painterResource(icons.retryIcon()),
        onRetry = onRetry,
        diagnostics = diagnostics,
        buttonStyle = buttonStyle,
    )
}

@Composable
private fun ProgressSummary(detail: AnimeDetailPayload) {
    val progress = detail.progress ?: return
    // Nothing is drawn without a positive duration, which also avoids dividing by zero.
    val duration = progress.durationMs?.takeIf { it > 0 } ?: return
    // Clamped so a position past the end still shows a full bar: 90000 / 60000 gives 1.0.
    val fraction = (progress.positionMs.toFloat() / duration.toFloat()).coerceIn(0f, 1f)
    // If the saved episode is not in the list, the text says "上次剧集" instead.
    val episode = detail.episodes.firstOrNull { it.episodeId == progress.episodeId }
    Column(
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.itemSpacing),
        horizontalAlignment = Alignment.Start,
    ) {
        LinearProgressIndicator(
            progress = { passThroughFloat(fraction) },
            modifier = Modifier.fillMaxWidth().height(4.dp).clip(MaterialTheme.shapes.extraSmall),
            color = MaterialTheme.colorScheme.primary,
            trackColor = AppTheme.colors.track,
        )
        Text(
            text = "继续观看 · ${episode?.let { episodeTitle(it) } ?: "上次剧集"} 看到 ${formatDuration(progress.positionMs)} / ${formatDuration(duration)}",
            color = AppTheme.colors.subtitle,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Color.hsv expects hues within 0 to 360 and saturation and value within 0 to 1.
 */
private fun createHsvGradientBrush(
    startHue: Float,
    startSaturation: Float,
    startValue: Float,
    endHue: Float,
    endSaturation: Float,
    endValue: Float,
): Brush =
    Brush.linearGradient(
        listOf(Color.hsv(startHue, startSaturation, startValue), Color.hsv(endHue, endSaturation, endValue)),
    )

internal fun formatBroadcastStatus(resumeAtMillis: Long?): String {
    // A null status always shows "停播中", even when a resume time is set.
    val status = formatResumeStatus(resumeAtMillis, System.currentTimeMillis()) ?: return "停播中"
    val resumeDate = resumeAtMillis?.let { millis ->
        runCatching {
            Instant.ofEpochMilli(millis)
                .atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("M月d日"))
        }.getOrNull()
    }
    return if (resumeDate != null) "$status · $resumeDate 恢复" else status
}

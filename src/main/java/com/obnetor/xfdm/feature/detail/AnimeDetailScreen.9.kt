/*
 * Chooses what a subcomposed async image slot draws for a detail logo by watching the image
 * painter's state. A successful load draws the image, a failed load falls back to the title text,
 * and any other state leaves the slot empty.
 */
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

// Shows the loaded logo, or the text title when the logo fails to load.
@Composable
private fun DetailLogoContent(
    title: String,
    imageScope: SubcomposeAsyncImageScope,
) {
    // Collecting the painter's state flow as Compose state makes this composable recompose
    // whenever the load changes state, so the branch below always follows the latest state.
    val state by imageScope.painter.state.collectAsState()
    // Loading and empty states fall through to the last branch, so the slot stays blank until the
    // load succeeds or fails.
    when (state) {
        is AsyncImagePainter.State.Success -> {
            // Draws the painter the scope already holds rather than starting another request.
            imageScope.SubcomposeAsyncImageContent()
        }

        is AsyncImagePainter.State.Error -> {
            // Fills the whole slot and aligns the fallback title to the start edge, centred
            // vertically.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
                renderDetailTextTitle(title)
            }
        }

        else -> Unit
    }
}

package com.obnetor.appupdate

// The player overlay of the shell: draws PlayOverlayEnterShell (play) until the page is shown.

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.obnetor.xfdm.domain.model.profile.ProfileExamPart
import com.obnetor.xfdm.feature.play.PlayOverlayEnterShell
import theme.XfdmMotion

@Composable
fun XfdmPlayOverlay(
    visible: Boolean,
    animeId: Long?,
    episodeId: Long?,
    sourceCode: String?,
    resumePositionMs: Long?,
    autoResume: Boolean,
    playContent: @Composable (Long, Long, String?, Long?, Boolean, () -> Unit, (Long) -> Unit, (ProfileExamPart, String?) -> Unit) -> Unit,
    onBack: () -> Unit,
    onOpenDetail: (Long) -> Unit,
    onOpenExam: (ProfileExamPart, String?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A target exists only when both ids are present. If either one is null, the last complete
    // target is kept for display.
    val nextActiveTarget = if (animeId != null && episodeId != null) {
        XfdmPlayTarget(
            animeId = animeId,
            episodeId = episodeId,
            sourceCode = sourceCode,
            resumePositionMs = resumePositionMs,
            autoResume = autoResume,
        )
    } else {
        null
    }
    var activeTarget by remember { mutableStateOf(nextActiveTarget) }

    LaunchedEffect(nextActiveTarget) {
        if (nextActiveTarget != null) activeTarget = nextActiveTarget
    }

    val displayedTarget = nextActiveTarget ?: activeTarget

    // currentState turns true only when the enter transition has finished, and the content check
    // below depends on this.
    val overlayVisibleState = remember { MutableTransitionState(false) }
    // Set on every composition so the transition always follows the latest visible value.
    overlayVisibleState.targetState = visible

    AnimatedVisibility(
        visibleState = overlayVisibleState,
        modifier = modifier,
        enter = slideInVertically(
            animationSpec = tween(220, easing = XfdmMotion.Easing),
            initialOffsetY = { fullHeight -> fullHeight / 7 },
        ) + fadeIn(
            animationSpec = tween(220, easing = XfdmMotion.Easing),
        ),
        exit = slideOutVertically(
            animationSpec = tween(150, easing = XfdmMotion.Easing),
            targetOffsetY = { fullHeight -> fullHeight / 9 },
        ) + fadeOut(
            animationSpec = tween(150, easing = XfdmMotion.Easing),
        ),
    ) {
        displayedTarget?.let { target ->
            // The full player is composed only once the overlay is fully shown; until then a shell is drawn.
            if (overlayVisibleState.currentState) {
                playContent(
                    target.animeId,
                    target.episodeId,
                    target.sourceCode,
                    target.resumePositionMs,
                    target.autoResume,
                    onBack,
                    onOpenDetail,
                    onOpenExam,
                )
            } else {
                PlayOverlayEnterShell()
            }
        }
    }
}

/*
 * Full-screen overlay layers that slide and fade caller-supplied content in and out according to a
 * visible flag. The search and notification overlays drop in vertically from slightly above. The
 * series, announcement, category, detail and recent-updates overlays slide in from the right.
 * Overlays keyed by an id, tag or announcement remember the last non-null value, so their content
 * keeps rendering through the exit animation after the caller clears it. The series, category and
 * detail overlays also cross-animate when that key changes, and the detail overlay picks the
 * direction from a stack depth.
 */
package com.obnetor.appupdate

import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.home.HomeAnnouncement
import java.util.UUID
import theme.XfdmMotion

/**
 * Calls the consume callback only when a notification is selected; a null id does nothing. This is
 * the same check the notification overlay runs inside its effect.
 */
internal fun consumeSelectedNotification(
    selectedNotificationId: UUID?,
    onSelectedNotificationConsumed: () -> Unit
) {
    if (selectedNotificationId != null) onSelectedNotificationConsumed()
}

@Composable
fun XfdmSearchOverlay(
    visible: Boolean,
    searchContent: @Composable (() -> Unit, (Long) -> Unit) -> Unit,
    onBack: () -> Unit,
    onAnimeClick: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Vertical offsets are fractions of the overlay height. At 1400 px, it enters from 1400/14 =
    // 100 px above and exits toward (-1400)/18 = -77 px. Each fade is shorter than its slide.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = slideInVertically(
            animationSpec = tween(
                durationMillis = 350,
                easing = XfdmMotion.Easing,
            ),
            initialOffsetY = { fullHeight -> -fullHeight / 14 },
        ) + fadeIn(
            animationSpec = tween(
                durationMillis = 220,
                easing = XfdmMotion.Easing,
            ),
        ),
        exit = slideOutVertically(
            animationSpec = tween(
                durationMillis = 220,
                easing = XfdmMotion.Easing,
            ),
            targetOffsetY = { fullHeight -> -fullHeight / 18 },
        ) + fadeOut(
            animationSpec = tween(
                durationMillis = 150,
                easing = XfdmMotion.Easing,
            ),
        ),
    ) {
        // The content receives the back and anime-click callbacks unchanged, and stays composed
        // while the exit animation plays.
        searchContent(onBack, onAnimeClick)
    }
}

@Composable
fun XfdmSeriesOverlay(
    visible: Boolean,
    seriesId: Long?,
    seriesContent: @Composable (Long, () -> Unit, (Long) -> Unit) -> Unit,
    onBack: () -> Unit,
    onAnimeClick: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Holds the last non-null series id, used while seriesId is null.
    var activeSeriesId by remember { mutableStateOf(seriesId) }

    // Updates the remembered id after composition. The fallback below reads seriesId directly, so
    // a new non-null id shows in the same frame.
    LaunchedEffect(seriesId) {
        if (seriesId != null) activeSeriesId = seriesId
    }

    // When seriesId turns null on close, the last shown id stays on screen through the exit slide
    // instead of the content blanking out.
    val displayedSeriesId = seriesId ?: activeSeriesId

    // At 1000 px width, the content enters from 200 px to the right over 220 ms and leaves toward
    // 1000/7 = 142 px in 150 ms.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = slideInHorizontally(
            animationSpec = tween(220, easing = XfdmMotion.Easing),
            initialOffsetX = { fullWidth -> fullWidth / 5 },
        ) + fadeIn(
            animationSpec = tween(220, easing = XfdmMotion.Easing),
        ),
        exit = slideOutHorizontally(
            animationSpec = tween(150, easing = XfdmMotion.Easing),
            targetOffsetX = { fullWidth -> fullWidth / 7 },
        ) + fadeOut(
            animationSpec = tween(150, easing = XfdmMotion.Easing),
        ),
    ) {
        // The direction is fixed, so switching from one series to another slides forward. The null
        // branch renders nothing, which happens only when no non-null id was ever given.
        AnimatedContent(
            targetState = displayedSeriesId,
            modifier = Modifier.fillMaxSize(),
            transitionSpec = { slideTransition(forward = true) },
            label = "xfdm-series-content",
        ) { id ->
            if (id != null) {
                seriesContent(id, onBack, onAnimeClick)
            }
        }
    }
}

@Composable
fun XfdmAnnouncementOverlay(
    visible: Boolean,
    announcement: HomeAnnouncement?,
    onBack: () -> Unit,
    onAction: (String) -> Unit,
    announcementContent: @Composable (HomeAnnouncement, () -> Unit, (String) -> Unit) -> Unit =
        ComposableSingletonsXfdmOverlays.announcementDetailContent,
    modifier: Modifier = Modifier,
) {
    // Same retention as the series overlay: the last non-null announcement keeps rendering while
    // the overlay animates out.
    var activeAnnouncement by remember { mutableStateOf(announcement) }

    LaunchedEffect(announcement) {
        if (announcement != null) activeAnnouncement = announcement
    }

    val displayedAnnouncement = announcement ?: activeAnnouncement

    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = slideInHorizontally(
            animationSpec = tween(220, easing = XfdmMotion.Easing),
            initialOffsetX = { fullWidth -> fullWidth / 5 },
        ) + fadeIn(
            animationSpec = tween(220, easing = XfdmMotion.Easing),
        ),
        exit = slideOutHorizontally(
            animationSpec = tween(150, easing = XfdmMotion.Easing),
            targetOffsetX = { fullWidth -> fullWidth / 7 },
        ) + fadeOut(
            animationSpec = tween(150, easing = XfdmMotion.Easing),
        ),
    ) {
        val content = displayedAnnouncement
        // Null only if no announcement was ever passed; the overlay then animates an empty layer.
        // A new announcement replaces the old one with no cross transition.
        if (content != null) {
            announcementContent(content, onBack, onAction)
        }
    }
}

@Composable
fun XfdmCategoryOverlay(
    visible: Boolean,
    tag: String?,
    categoryContent: @Composable (String, () -> Unit, (Long) -> Unit, () -> Unit) -> Unit,
    onBack: () -> Unit,
    onAnimeClick: (Long) -> Unit,
    onSearchClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keeps the last non-null tag so the category screen still renders during the exit slide after
    // tag becomes null.
    var activeTag by remember { mutableStateOf(tag) }

    LaunchedEffect(tag) {
        if (tag != null) activeTag = tag
    }

    val displayedTag = tag ?: activeTag

    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = slideInHorizontally(
            animationSpec = tween(220, easing = XfdmMotion.Easing),
            initialOffsetX = { fullWidth -> fullWidth / 5 },
        ) + fadeIn(
            animationSpec = tween(220, easing = XfdmMotion.Easing),
        ),
        exit = slideOutHorizontally(
            animationSpec = tween(150, easing = XfdmMotion.Easing),
            targetOffsetX = { fullWidth -> fullWidth / 7 },
        ) + fadeOut(
            animationSpec = tween(150, easing = XfdmMotion.Easing),
        ),
    ) {
        AnimatedContent(
            targetState = displayedTag,
            modifier = Modifier.fillMaxSize(),
            transitionSpec = { slideTransition(forward = true) },
            label = "xfdm-category-content",
        ) { value ->
            if (value != null) {
                // A new tag cross-slides forward. The content also receives onSearchClick as its
                // fourth argument.
                categoryContent(value, onBack, onAnimeClick, onSearchClick)
            }
        }
    }
}

@Composable
fun XfdmDetailOverlay(
    visible: Boolean,
    animeId: Long?,
    stackDepth: Int,
    detailContent: @Composable (Long, () -> Unit, (Long) -> Unit) -> Unit,
    onBack: () -> Unit,
    onAnimeClick: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Id and depth are remembered together, so the retained id keeps the depth it was shown at.
    var activeAnimeId by remember { mutableStateOf(animeId) }
    var activeDepth by remember { mutableIntStateOf(stackDepth) }

    // Keyed on both values, so a depth change with the same id also refreshes the saved depth. A
    // null id leaves both untouched.
    LaunchedEffect(animeId, stackDepth) {
        if (animeId != null) {
            activeAnimeId = animeId
            activeDepth = stackDepth
        }
    }

    val rememberedAnimeId = animeId ?: activeAnimeId
    // The live depth is used only alongside a live id. While animeId is null, the saved depth
    // stays paired with the saved id, so closing does not change the content key and trigger a
    // sideways transition.
    val rememberedDepth = if (animeId != null) stackDepth else activeDepth

    // Starting from false makes the enter animation play even when the overlay is first composed
    // already visible; the Boolean overload would show it at once.
    val overlayVisibleState = remember { MutableTransitionState(false) }
    // Reassigned on every composition so the transition follows visible.
    overlayVisibleState.targetState = visible

    AnimatedVisibility(
        visibleState = overlayVisibleState,
        modifier = modifier,
        enter = slideInHorizontally(
            animationSpec = tween(220, easing = XfdmMotion.Easing),
            initialOffsetX = { fullWidth -> fullWidth / 5 },
        ) + fadeIn(
            animationSpec = tween(220, easing = XfdmMotion.Easing),
        ),
        exit = slideOutHorizontally(
            animationSpec = tween(150, easing = XfdmMotion.Easing),
            targetOffsetX = { fullWidth -> fullWidth / 7 },
        ) + fadeOut(
            animationSpec = tween(150, easing = XfdmMotion.Easing),
        ),
    ) {
        // Example: depth 2 to 3 slides forward, 3 to 3 with a new id also slides forward, and 3 to
        // 2 slides back. The pair changes whenever either part does.
        AnimatedContent(
            targetState = rememberedDepth to rememberedAnimeId,
            modifier = Modifier.fillMaxSize(),
            // Deeper or equal stack depth slides forward, shallower slides back.
            transitionSpec = { slideTransition(forward = targetState.first >= initialState.first) },
            label = "xfdm-detail-content",
        ) { (_, id) ->
            if (id != null) {
                detailContent(id, onBack, onAnimeClick)
            }
        }
    }
}

@Composable
fun XfdmNotificationOverlay(
    visible: Boolean,
    notificationContent: @Composable (() -> Unit, (Long) -> Unit, UUID?) -> Unit,
    onBack: () -> Unit,
    onAnimeClick: (Long) -> Unit,
    uuid: UUID?,
    onSelectedNotificationConsumed: () -> Unit,
    modifier: Modifier = Modifier,
) {
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = slideInVertically(
            animationSpec = tween(
                durationMillis = 350,
                easing = XfdmMotion.Easing,
            ),
            initialOffsetY = { fullHeight -> -fullHeight / 14 },
        ) + fadeIn(
            animationSpec = tween(
                durationMillis = 220,
                easing = XfdmMotion.Easing,
            ),
        ),
        exit = slideOutVertically(
            animationSpec = tween(
                durationMillis = 220,
                easing = XfdmMotion.Easing,
            ),
            targetOffsetY = { fullHeight -> -fullHeight / 18 },
        ) + fadeOut(
            animationSpec = tween(
                durationMillis = 150,
                easing = XfdmMotion.Easing,
            ),
        ),
    ) {
        // The content receives uuid first; the consume effect then runs once for each new non-null
        // uuid.
        notificationContent(onBack, onAnimeClick, uuid)
        // Inside AnimatedVisibility, this effect exists only while the overlay is shown or
        // animating. A selection made while hidden is therefore not consumed until the overlay
        // opens.
        LaunchedEffect(uuid) {
            if (uuid != null) {
                onSelectedNotificationConsumed()
            }
        }
    }
}

@Composable
fun XfdmRecentUpdatesOverlay(
    visible: Boolean,
    recentUpdatesContent: @Composable (() -> Unit, (Long) -> Unit, () -> Unit) -> Unit,
    onBack: () -> Unit,
    onAnimeClick: (Long) -> Unit,
    onSearchClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // No key is retained here, so the content needs no fallback during exit. It gets the back,
    // anime-click and search callbacks.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = slideInHorizontally(
            animationSpec = tween(220, easing = XfdmMotion.Easing),
            initialOffsetX = { fullWidth -> fullWidth / 5 },
        ) + fadeIn(
            animationSpec = tween(220, easing = XfdmMotion.Easing),
        ),
        exit = slideOutHorizontally(
            animationSpec = tween(150, easing = XfdmMotion.Easing),
            targetOffsetX = { fullWidth -> fullWidth / 7 },
        ) + fadeOut(
            animationSpec = tween(150, easing = XfdmMotion.Easing),
        ),
    ) {
        recentUpdatesContent(onBack, onAnimeClick, onSearchClick)
    }
}

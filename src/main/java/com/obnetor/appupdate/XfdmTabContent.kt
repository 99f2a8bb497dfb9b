/*
 * Shows one tab's content at a time and animates tab switches with a custom layout, while keeping
 * every tab that has been visited composed. A remembered set lists the visited tabs in order, and
 * the Layout emits one full-size child per tab in that order. When activeTab changes, a
 * LaunchedEffect moves settledTab and targetTab and drives progress from 0 to 1. The measure
 * policy reads those states to decide which child is outgoing and which is incoming, then slides
 * and fades both. fadeTransition and slideTransition build ContentTransform values with the same
 * timings and fractions.
 */
package com.obnetor.appupdate

import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy

import com.obnetor.xfdm.core.ui.navigation.XfdmTab
import com.obnetor.xfdm.feature.home.HomePlaybackTarget
import com.obnetor.xfdm.feature.home.HomeSection

import theme.MotionTokens

@Composable
fun XfdmTabContent(
    activeTab: XfdmTab,
    homeContent: @Composable (() -> Unit, (Long) -> Unit, (HomeSection) -> Unit) -> Unit,
    profileContent: @Composable (() -> Unit, (Long) -> Unit, (HomePlaybackTarget) -> Unit, (Boolean) -> Unit) -> Unit,
    rankingContent: @Composable (() -> Unit, (Long) -> Unit) -> Unit,
    discoverContent: @Composable (() -> Unit, (Long) -> Unit) -> Unit,
    scheduleContent: @Composable ((Long) -> Unit, () -> Unit, Boolean) -> Unit,
    onSearchClick: () -> Unit,
    onHomeMoreClick: (HomeSection) -> Unit,
    onNotificationClick: () -> Unit,
    searchMode: Boolean,
    onSettingsClick: () -> Unit,
    onAnimeClick: (Long) -> Unit,
    onContinueWatchingClick: (HomePlaybackTarget) -> Unit,
    onSettingsNavigationVisibilityChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    // Tabs stay composed once visited, in the order they were first shown.
    val orderedTabs = remember { linkedSetOf(activeTab) }
    // This runs on every recomposition; the linked set ignores duplicates and keeps
    // first-insertion order, and nothing is ever removed from it.
    orderedTabs.add(activeTab)
    val tabs = orderedTabs.toList()
    // Starting at 1 makes the first tab count as already fully shown.
    val progress = remember { Animatable(1f) }

    // settledTab is the tab being left during a switch, and the fully shown tab once the switch
    // ends.
    var settledTab by remember { mutableStateOf(activeTab) }
    var targetTab by remember { mutableStateOf(activeTab) }

    LaunchedEffect(activeTab) {
        // The check also restarts when the previous slide is still running or was cancelled before
        // reaching 1.
        if (activeTab != targetTab || progress.value != 1f || progress.isRunning) {
            // On an interrupted switch this makes the half-entered tab the outgoing one, so the
            // new slide starts from what was on screen.
            settledTab = targetTab
            targetTab = activeTab
            progress.snapTo(0f)
            progress.animateTo(1f, tween(220, easing = MotionTokens.easing()))
            // This is reached only if animateTo finishes; a newer activeTab cancels the effect,
            // and the next run overwrites both states.
            settledTab = activeTab
        }
    }

    // Places the outgoing tab below the incoming one and slides/fades both by the progress.
    val measurePolicy = remember(activeTab, tabs, progress) {
        MeasurePolicy { measurables, constraints ->
            val transitiveIncoming = targetTab != activeTab
            val activeIsIncoming = activeTab == targetTab
            val outgoingTab = when {
                activeIsIncoming && settledTab != activeTab -> settledTab
                transitiveIncoming -> targetTab
                else -> null
            }
            val incomingTab = activeTab
            // Going from ordinal 1 to ordinal 3 is forward; with no outgoing tab it is false.
            val forward = incomingTab.ordinal > (outgoingTab ?: incomingTab).ordinal
            // These indices match the measurables because the content emits one child per tab in
            // the same order.
            val incomingIndex = tabs.indexOf(incomingTab)
            val outgoingIndex = outgoingTab?.let(tabs::indexOf) ?: -1
            val placeables = measurables.map { it.measure(constraints) }
            val trackWidth = constraints.maxWidth
            // At a width of 1080, going forward, the incoming tab starts at 154 px and the
            // outgoing tab moves to -120 px.
            val incomingOffset = (if (forward) trackWidth else -trackWidth) / 7
            val outgoingOffset = (if (forward) -trackWidth else trackWidth) / 9

            layout(trackWidth, constraints.maxHeight) {
                if (outgoingIndex >= 0) {
                    // Progress is read inside the layer block, so each animation frame updates
                    // only the layer properties, not the measurement.
                    placeables[outgoingIndex].placeWithLayer(0, 0, zIndex = 0f) {
                        val rawProgress = if (transitiveIncoming) 0f else progress.value
                        translationX = outgoingOffset * rawProgress
                        alpha = 1f - rawProgress
                    }
                }
                if (incomingIndex >= 0) {
                    if (outgoingTab == null) {
                        // When nothing is outgoing, only this child is placed; other visited tabs
                        // stay composed but are not drawn.
                        placeables[incomingIndex].place(0, 0)
                    } else {
                        placeables[incomingIndex].placeWithLayer(0, 0, zIndex = 1f) {
                            val rawProgress = if (transitiveIncoming) 0f else progress.value
                            translationX = incomingOffset * (1f - rawProgress)
                            alpha = rawProgress
                        }
                    }
                }
            }
        }
    }

    Layout(
        content = {
            tabs.forEach { tab ->
                key(tab) {
                    Box(modifier = Modifier.fillMaxSize()) {
                        when (tab) {
                            XfdmTab.Home -> homeContent(onSearchClick, onAnimeClick, onHomeMoreClick)
                            XfdmTab.Rank -> rankingContent(onSearchClick, onAnimeClick)
                            XfdmTab.Discover -> discoverContent(onSearchClick, onAnimeClick)
                            XfdmTab.Schedule -> scheduleContent(onAnimeClick, onNotificationClick, searchMode)
                            XfdmTab.Profile -> profileContent(
                                onSettingsClick,
                                onAnimeClick,
                                onContinueWatchingClick,
                                onSettingsNavigationVisibilityChange
                            )
                        }
                    }
                }
            }
        },
        modifier = modifier
            .fillMaxSize()
            .clipToBounds()
            .background(MaterialTheme.colorScheme.background),
        measurePolicy = measurePolicy
    )
}

/**
 * The fade-in runs for 220 ms and the fade-out for 150 ms.
 */
fun fadeTransition(): ContentTransform =
    fadeIn(animationSpec = tween(220, easing = MotionTokens.easing())) togetherWith
        fadeOut(animationSpec = tween(150, easing = MotionTokens.easing()))

/**
 * Forward enters from +width/7 and exits to -width/9, the same fractions the custom layout uses.
 */
fun slideTransition(forward: Boolean): ContentTransform =
    (slideInHorizontally(
        animationSpec = tween(220, easing = MotionTokens.easing())
    ) { width -> if (forward) width / 7 else -width / 7 } +
        fadeIn(animationSpec = tween(220, easing = MotionTokens.easing()))) togetherWith
        (slideOutHorizontally(
            animationSpec = tween(150, easing = MotionTokens.easing())
        ) { width -> if (forward) -width / 9 else width / 9 } +
            fadeOut(animationSpec = tween(150, easing = MotionTokens.easing())))

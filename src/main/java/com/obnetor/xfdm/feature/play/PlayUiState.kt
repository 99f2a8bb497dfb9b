/*
 * Holds one immutable snapshot of the play page and derives values from it: the episode list, the
 * current, previous and next episodes, the favourite label, and the routes of a ready stream.
 * Previous and next come from the position of episodeId in the detail's distinct episode list, so
 * they follow that list's order. Values derived from the stream read only a StreamResult.Ready
 * source, and any other playbackSource gives null or an empty list. Every derived property is a
 * getter, so it is recomputed from the fields on each read of each copied instance.
 */
package com.obnetor.xfdm.feature.play

import anime.detail.AnimeDetailPayload
import anime.detail.AnimeEpisode
import app.brasanex.EpisodeProgress
import app.brasanex.PlayUrl
import app.brasanex.StreamResult
import com.obnetor.xfdm.core.datastore.XfdmDanmakuDensity
import com.obnetor.xfdm.core.datastore.XfdmDanmakuDisplayArea
import com.obnetor.xfdm.core.datastore.XfdmDanmakuTextSize
import com.obnetor.xfdm.core.datastore.XfdmLongPressSpeed
import com.obnetor.xfdm.core.datastore.XfdmVideoAspect
import com.obnetor.xfdm.core.datastore.XfdmVideoEnhancementMode
import status.DetailStatus

/**
 * Everything the play page shows: the episode and its detail, the stream, the player settings,
 * danmaku, the feedback sheet and the open panel.
 */
data class PlayUiState(
    val animeId: Long = 0L,
    val episodeId: Long = 0L,
    val title: String = "",
    val detailStatus: DetailStatus = DetailStatus.Loading,
    val detailPayload: AnimeDetailPayload? = null,
    val isFavoriteBusy: Boolean = false,
    val progress: EpisodeProgress? = null,
    val resumePromptPositionMs: Long? = null,
    val autoResumePositionMs: Long? = null,
    val playbackSource: StreamResult? = null,
    val playbackAction: AccessGateState? = null,
    val playbackSourceError: String? = null,
    val mediaUrl: String? = null,
    val autoRouteUrl: String? = null,
    val nextEpisodeVisible: Boolean = false,
    val isCasting: Boolean = false,
    val isSignedIn: Boolean = false,
    val tab: PlayTab = PlayTab.Anime,
    val panel: PlayPanel? = null,
    val chromeVisible: Boolean = true,
    val chromeArmed: Boolean = false,
    val sourceOptionsVisible: Boolean = false,
    val screenLocked: Boolean = false,
    val landscapeChromeHintVisible: Boolean = false,
    val message: String? = null,
    val errorMessage: String? = null,
    val speed: Float = 1f,
    val longPressSpeed: XfdmLongPressSpeed = XfdmLongPressSpeed.Default,
    val videoAspect: XfdmVideoAspect = XfdmVideoAspect.Original,
    val videoEnhancementMode: XfdmVideoEnhancementMode = XfdmVideoEnhancementMode.Off,
    val skipHeadTail: Boolean = false,
    val autoNext: Boolean = true,
    val autoPiP: Boolean = false,
    val danmakuEnabled: Boolean = true,
    val danmakuOpacity: Float = 1f,
    val externalDanmakuEnabled: Boolean = false,
    val danmakuShowTop: Boolean = true,
    val danmakuShowBottom: Boolean = true,
    val danmakuShowScroll: Boolean = true,
    val danmakuDensity: XfdmDanmakuDensity = XfdmDanmakuDensity.Normal,
    val danmakuTextSize: XfdmDanmakuTextSize = XfdmDanmakuTextSize.Normal,
    val danmakuDisplayArea: XfdmDanmakuDisplayArea = XfdmDanmakuDisplayArea.Full,
    val danmakuHitSelectEnabled: Boolean = false,
    val danmaku: PlayDanmakuUiState = PlayDanmakuUiState(),
    val danmakuComposer: DanmakuComposerUiState = DanmakuComposerUiState(),
    val danmakuActionSheet: DanmakuActionSheetUiState? = null,
    val brasaNex: BrasaNexUiState = BrasaNexUiState(),
    val comments: PlayCommentsUiState = PlayCommentsUiState(),
    val staleUpdate: BrasaNexStaleUpdateAvailability = BrasaNexStaleUpdateAvailability(),
) {
    // Empty until a detail arrives. Every episode lookup below searches this distinct list.
    val detailEpisodes: List<AnimeEpisode>
        get() = detailPayload?.distinctEpisodes.orEmpty()

    val currentEpisode: AnimeEpisode?
        get() = detailEpisodes.firstOrNull { it.episodeId == episodeId }

    // This is -1 when episodeId is not in the list, for example before the detail loads. The
    // neighbours below treat that as having none.
    private val currentIndex: Int
        get() = detailEpisodes.indexOfFirst { it.episodeId == episodeId }

    // For episodes [A, B, C] with B playing, index 1 gives C. With C playing, getOrNull(3) gives
    // null, so the last episode has no next one.
    val nextEpisode: AnimeEpisode?
        get() = currentIndex.takeIf { it >= 0 }?.let { detailEpisodes.getOrNull(it + 1) }

    // The index must be above 0, so the first episode and an episode missing from the list both
    // have no previous one.
    val previousEpisode: AnimeEpisode?
        get() = currentIndex.takeIf { it > 0 }?.let { detailEpisodes.getOrNull(it - 1) }

    val detailSubtitle: String
        get() = detailPayload?.anime?.seasonSubtitle.orEmpty()

    val hasFavoriteStatus: Boolean
        get() = detailPayload?.favoriteStatus != null

    // Falls back to a fixed text when the detail carries no favourite status.
    val favoriteLabel: String
        get() = detailPayload?.favoriteStatus?.toText() ?: "追番"

    /** The routes of the stream: the one playing, then its alternates. */
    val routes: List<PlayUrl>
        get() = (playbackSource as? StreamResult.Ready)?.let { ready ->
            ready.urls + ready.startupAlternates.map { it.playUrl }
        }.orEmpty().distinctBy { it.url }

    // The first URL of a ready stream counts as the route playing. This is null for any other
    // source, or when that list is empty.
    val currentRoute: PlayUrl?
        get() = (playbackSource as? StreamResult.Ready)?.urls?.firstOrNull()

    // True when no automatic route was chosen, or when the chosen one equals the route now
    // playing. After a switch to another URL it turns false.
    val isAutoRouteMatched: Boolean
        get() = autoRouteUrl == null || autoRouteUrl == currentRoute?.url

    // Three states: null when there is no ready stream, true when the stream carries an HLS URL,
    // and false otherwise.
    val isHls: Boolean?
        get() = (playbackSource as? StreamResult.Ready)?.let { it.hlsUrl != null }

    /** The source code the stream plays from, "hls" for HLS. */
    val playerCode: String?
        get() = (playbackSource as? StreamResult.Ready)?.let { ready ->
            if (ready.hlsUrl != null) "hls" else ready.urls.firstOrNull()?.sourceCode
        }
}

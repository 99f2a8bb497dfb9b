/*
 * Drives the play page from one MutableStateFlow of PlayUiState, which is also handed to the
 * danmaku, comments and feedback controllers. load starts observing the anime detail, and
 * applyLoadedDetail picks the episode. startEpisode then ends the old QoE session, bumps
 * loadGeneration and launches a source job. That job emits an offline source when one resolves,
 * then either a prepared next-episode source or the observed online stream. createPlayerEngine
 * builds the Media3 engine from whatever source the state holds at that moment, registering an
 * online source's cache context with the media-session registry. Player progress comes back
 * through saveProgressSnapshot, which throttles saves and prepares the next episode near the end,
 * while setting changes go to the preferences repository rather than to the state.
 */
package com.obnetor.xfdm.feature.play

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.media3.datasource.DataSource
import com.obnetor.xfdm.core.media.cache.MediaCacheMaintenanceCoordinator
import com.obnetor.xfdm.core.media.cache.MediaCacheSession
import com.obnetor.xfdm.core.media.cache.OfflineCacheOnlyDataSourceFactory
import com.obnetor.xfdm.core.media.cache.CacheEventListener
import com.obnetor.xfdm.core.media.cache.ContentLengthResolver
import com.obnetor.xfdm.core.media.cache.MediaCacheIndex
import com.obnetor.xfdm.core.media.cache.MediaSessionDescriptor
import com.obnetor.xfdm.core.media.cache.MediaCacheWriteGate
import com.obnetor.xfdm.core.media.cache.MediaRendition
import com.obnetor.xfdm.core.media.cache.MediaSegmentWriter
import com.obnetor.xfdm.core.media.cache.MediaSessionRegistry
import com.obnetor.xfdm.core.media.cache.OnlineMediaRoutingDataSourceFactory
import com.obnetor.xfdm.core.media.cache.PrefixCacheOperations
import com.obnetor.xfdm.core.media.cache.toMediaCacheContext
import com.obnetor.xfdm.core.media.player.BytesForPrefixAdapter
import playback.request.SegmentRequest
import com.obnetor.xfdm.data.repository.download.RoomOfflineAttachmentCoordinator
import com.obnetor.xfdm.domain.usecase.download.ResolveOfflinePlaybackUseCase
import app.cache.store.LicenseState
import com.obnetor.xfdm.core.media.enhancement.VideoEnhancementDebugOverrides
import com.obnetor.xfdm.core.media.enhancement.VideoEnhancementDiagnosticsCollector
import com.obnetor.xfdm.core.media.player.Media3PlayerEngine
import com.obnetor.xfdm.core.media.player.VideoEnhancementFailureState
import com.obnetor.xfdm.core.media.throughput.NetworkTransferCounter
import com.obnetor.xfdm.core.observability.ProblemReporter
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import anime.detail.AnimeDetailPayload
import anime.detail.AnimeEpisode
import app.brasanex.DanmakuRow
import app.brasanex.SetPlayProgressInput
import app.brasanex.StreamResult
import app.cast.usecase.RefreshAnimeDetailUseCase
import app.cast.usecase.ObserveAnimeDetailUseCase
import app.profile.SetFavoriteResult
import com.obnetor.xfdm.core.datastore.UserPreferencesRepository
import com.obnetor.xfdm.core.datastore.XfdmDanmakuDensity
import com.obnetor.xfdm.core.datastore.XfdmDanmakuDisplayArea
import com.obnetor.xfdm.core.datastore.XfdmDanmakuTextSize
import com.obnetor.xfdm.core.datastore.XfdmLongPressSpeed
import com.obnetor.xfdm.core.datastore.XfdmMediaCacheLevel
import com.obnetor.xfdm.core.datastore.XfdmPlayerSettings
import com.obnetor.xfdm.core.datastore.XfdmVideoAspect
import com.obnetor.xfdm.core.datastore.XfdmVideoEnhancementMode
import com.obnetor.xfdm.core.media.player.PlaybackFeedbackDiagnosticsCollector
import com.obnetor.xfdm.core.media.player.PlaybackProgressSnapshot
import com.obnetor.xfdm.domain.model.comment.CommentReportReason
import com.obnetor.xfdm.domain.model.comment.CommentSort
import com.obnetor.xfdm.domain.model.detail.FavoriteStatus
import com.obnetor.xfdm.domain.model.play.BrasaNexPlaybackMode
import com.obnetor.xfdm.domain.model.play.BrasaNexReason
import com.obnetor.xfdm.domain.model.play.DanmakuMode
import com.obnetor.xfdm.domain.model.play.PlaybackSessionEndReason
import com.obnetor.xfdm.domain.model.play.PlaybackStartupFailureKind
import com.obnetor.xfdm.domain.repository.FavoriteRepository
import com.obnetor.xfdm.domain.usecase.play.GetPlaybackRecord
import com.obnetor.xfdm.domain.usecase.play.LoadPlaybackUseCase
import com.obnetor.xfdm.domain.usecase.play.ObservePlaybackHistory
import com.obnetor.xfdm.domain.usecase.play.PlaybackSessionTracker
import com.obnetor.xfdm.domain.usecase.play.ReadyStateFallback
import com.obnetor.xfdm.domain.usecase.play.RecordWatchProgressUseCase
import com.obnetor.xfdm.domain.usecase.play.RemoveQueueItemUseCase
import com.obnetor.xfdm.domain.usecase.play.ReportCommentUseCase
import com.obnetor.xfdm.domain.usecase.play.LoadDanmakuUseCase
import com.obnetor.xfdm.domain.usecase.play.GetMyPlaybackReportsUseCase
import com.obnetor.xfdm.domain.usecase.play.SubmitPlaybackFeedbackUseCase
import com.obnetor.xfdm.domain.usecase.play.UpdatePlaybackProgressUseCase
import com.obnetor.xfdm.domain.usecase.play.UpdatePlaybackStateUseCase
import com.obnetor.xfdm.domain.usecase.profile.UpdateFavoriteUseCase
import com.obnetor.xfdm.domain.usecase.user.ObserveSessionUseCase
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import usecase2.AnimeUseCase
import usecase2.CommentListUseCase
import usecase2.DeleteCommentUseCase
import usecase2.PostCommentUseCase
import usecase2.GetCommentRepliesUseCase

/**
 * The play page: which episode plays from which stream, the player settings, danmaku, watch
 * progress, the next episode and the episode feedback sheet.
 */
@HiltViewModel
class PlayViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    @ApplicationContext private val context: Context,
    val playerPreferences: UserPreferencesRepository,
    private val observeAnimeDetail: ObserveAnimeDetailUseCase,
    private val refreshAnimeDetail: RefreshAnimeDetailUseCase,
    private val observePlayback: ObservePlaybackHistory,
    private val getEpisodeProgress: GetPlaybackRecord,
    private val savePlayProgress: UpdatePlaybackStateUseCase,
    private val trackAnimePlay: RecordWatchProgressUseCase,
    private val readyStateFallback: ReadyStateFallback,
    private val switchRoute: RemoveQueueItemUseCase,
    getDanmaku: LoadDanmakuUseCase,
    sendDanmaku: UpdatePlaybackProgressUseCase,
    reportDanmaku: ReportCommentUseCase,
    danmakuLocalFilter: FavoriteRepository,
    submitBrasaNex: SubmitPlaybackFeedbackUseCase,
    getMyBrasaNex: GetMyPlaybackReportsUseCase,
    probePlaybackUrl: LoadPlaybackUseCase,
    val diagnosticsCollector: PlaybackFeedbackDiagnosticsCollector,
    val playbackSessionTracker: PlaybackSessionTracker,
    getComments: CommentListUseCase,
    getCommentReplies: GetCommentRepliesUseCase,
    postComment: PostCommentUseCase,
    deleteComment: AnimeUseCase,
    toggleCommentLike: DeleteCommentUseCase,
    reportComment: usecase2.ReportCommentUseCase,
    private val mediaDataSourceFactory: DataSource.Factory,
    private val enhancementFailureState: VideoEnhancementFailureState,
    private val enhancementDiagnostics: VideoEnhancementDiagnosticsCollector,
    private val enhancementDebugOverrides: VideoEnhancementDebugOverrides,
    private val problemReporter: ProblemReporter,
    private val networkTransfers: NetworkTransferCounter,
    val cacheMaintenance: MediaCacheMaintenanceCoordinator,
    private val observeCurrentUser: ObserveSessionUseCase,
    private val updateFavorite: UpdateFavoriteUseCase,
    private val resolveOfflinePlayback: ResolveOfflinePlaybackUseCase,
    offlineAttachments: RoomOfflineAttachmentCoordinator,
    private val mediaCache: MediaCacheSession,
    private val mediaSessions: MediaSessionRegistry,
    private val mediaCacheIndex: MediaCacheIndex,
    private val cacheWriteGate: MediaCacheWriteGate,
    private val cacheEvents: CacheEventListener,
    private val nextEpisodeWarmup: MediaSegmentWriter,
) : ViewModel() {
    // mutableUiState returns this same flow instance, so writes through it and through _uiState
    // are one state; uiState is the read-only view.
    val _uiState = MutableStateFlow(PlayUiState())
    val uiState: StateFlow<PlayUiState> = _uiState.asStateFlow()
    val mutableUiState: MutableStateFlow<PlayUiState> get() = _uiState

    /** The episode whose stream is being issued or played; emissions for others are dropped. */
    var loadingEpisodeId: Long? = null
        private set
    var mediaCacheLevel: XfdmMediaCacheLevel? = null

    /** Signals that the signed-in user changed, so the saved progress is read again. */
    val mainJob = Channel<Unit>(Channel.CONFLATED)

    // Shares the page state and viewModelScope. Offline danmaku is read from the download
    // attachments, not from the network use case.
    val danmakuController = PlayDanmakuController(
        uiState = _uiState,
        scope = viewModelScope,
        getDanmakuUseCase = getDanmaku,
        loadOfflineDanmakuUseCase = offlineAttachments::loadDanmakuSnapshot,
        sendDanmakuUseCase = sendDanmaku,
        reportDanmakuUseCase = reportDanmaku,
        danmakuLocalFilter = danmakuLocalFilter,
    )

    // Lazily loaded when the comment tab is selected. onCleared cancels its jobs.
    val commentsController = PlayCommentsController(
        uiState = _uiState,
        scope = viewModelScope,
        getComments = getComments,
        getCommentReplies = getCommentReplies,
        postCommentUseCase = postComment,
        deleteCommentUseCase = deleteComment,
        toggleCommentLikeUseCase = toggleCommentLike,
        reportCommentUseCase = reportComment,
        context = context,
    )

    // The client version and the casting flag are passed as functions, so the controller reads
    // their values at each call rather than once at construction.
    private val brasaNexController = PlayBrasaNexController(
        uiState = _uiState,
        scope = viewModelScope,
        submitBrasaNex = submitBrasaNex,
        getMyBrasaNex = getMyBrasaNex,
        probePlaybackUrl = probePlaybackUrl,
        diagnosticsCollector = diagnosticsCollector,
        clientVersion = ::appVersionName,
        castingActive = { _uiState.value.isCasting },
        rerouteDraftStore = BrasaNexRerouteStore(savedStateHandle),
    )

    // Incremented on every startEpisode. The source collector, the prepared-next key, the trace
    // session id and saved progress all carry it, so work from an earlier episode start can be
    // told apart.
    private var loadGeneration = 0L
    private var detailJob: Job? = null
    private var sourceJob: Job? = null
    // The last load arguments. An equal request is ignored, and onPageClosed clears this so the
    // same episode can load again.
    private var loaded: LoadRequest? = null
    // Allows one startup fallback per episode start. It is reset in startEpisode and passed to
    // readyStateFallback.
    private var startupFallbackUsed = false
    // A ready source fetched for the next episode near the end of this one. Any episode start
    // consumes it, whether or not it matches.
    private var preparedNext: PreparedNextPlaybackSource? = null
    private var prepareNextJob: Job? = null
    // -1 means nothing has been saved for this episode yet. saveCurrentProgress does nothing until
    // a snapshot sets it.
    private var lastSavedPositionMs = -1L
    // Stops trackPlay from recording the same episode twice in a row.
    private var trackedEpisodeId: Long? = null
    // Sent with the play tracking call. When it is null, INSTALLATION_FINGERPRINT is sent instead.
    private var selectedSourceCode: String? = null
    /** The media-cache session of the engine now playing an online source; removed when the page leaves or a new engine starts. */
    private var playingCacheSessionId: String? = null

    // Four collectors start with the view model: player settings, cache level, the landscape hint
    // flag and the current user. A fifth loop answers mainJob signals.
    init {
        viewModelScope.launch { playerPreferences.playerSettingsFlow.collect(SettingsCollector(this@PlayViewModel)) }
        viewModelScope.launch { playerPreferences.mediaCacheLevelFlow.collect(CacheLevelCollector(this@PlayViewModel)) }
        viewModelScope.launch { playerPreferences.playerLandscapeChromeHintFlow.collect(ThirdFlagCollector(this@PlayViewModel)) }
        viewModelScope.launch { CurrentUserSubscription(observeCurrentUser, this@PlayViewModel).run() }
        viewModelScope.launch {
            // The channel is conflated, so a burst of signals yields at most one pending refresh.
            // Nothing is read while no episode is loading.
            for (signal in mainJob) {
                loadingEpisodeId?.let { refreshProgress(it) }
            }
        }
        danmakuController.refreshDanmakuSendGate()
    }

    // Equality compares all four fields. The same episode with a different resume position or
    // finished flag therefore counts as a new load.
    private data class LoadRequest(
        val animeId: Long,
        val episodeId: Long,
        val resumeMs: Long?,
        val isFinished: Boolean,
    )

    /**
     * Opens the page for an anime and episode; called again with the same arguments it does
     * nothing, so recomposition never restarts playback.
     */
    fun load(animeId: Long, episodeId: Long, initialTitle: String, resumeMs: Long?, isFinished: Boolean) {
        val request = LoadRequest(animeId, episodeId, resumeMs, isFinished)
        if (request == loaded) return
        loaded = request
        _uiState.update {
            // The title shows initialTitle until the detail supplies its own. The status returns
            // to Loading until the detail answers.
            it.copy(animeId = animeId, episodeId = episodeId, title = initialTitle, detailStatus = status.DetailStatus.Loading)
        }
        /**
         * Restores this episode's saved feedback draft before the detail starts loading.
         */
        brasaNexController.restoreDraft(episodeId)
        /**
         * No stream is requested here; playback waits for the detail observation.
         */
        observeDetail(sourceCode = "", episodeId = episodeId, forceRefresh = false)
    }

    /** The page left: its QoE session ends (user exit); nothing plays until a later [load], even of the same episode, starts it again. */
    fun onPageClosed() {
        playbackSessionTracker.endSession(PlaybackSessionEndReason.UserExit)
        // Clearing both makes the next load, and then applyLoadedDetail, treat even the same
        // episode as new.
        loaded = null
        loadingEpisodeId = null
        // Unregisters the engine's cache session before the source is cleared from the state.
        removePlayingCacheSession()
        _uiState.update { it.copy(playbackSource = null) }
    }

    // animeId is read from the state at call time, so load must have set it first. Cancelling the
    // previous job keeps only one detail observation running.
    private fun observeDetail(sourceCode: String, episodeId: Long?, forceRefresh: Boolean) {
        val animeId = _uiState.value.animeId
        detailJob?.cancel()
        detailJob = viewModelScope.launch(BackgroundTaskExceptionHandler(this@PlayViewModel, "detail")) {
            // A failed forced refresh is ignored, and observation of the detail still starts.
            if (forceRefresh) runCatching { refreshAnimeDetail.refreshAnimeDetail(animeId) }
            observeAnimeDetail.observeAnimeDetail(animeId)
                .collect(PlaybackResultCollector(this@PlayViewModel, sourceCode, episodeId, forceRefresh))
        }
    }

    /**
     * The detail arrived: the requested episode, else the detail's own playback target, is the
     * one to play. A detail that only refreshes keeps the episode already playing.
     */
    fun applyLoadedDetail(payload: AnimeDetailPayload, sourceCode: String, episodeId: Long?, forceRefresh: Boolean) {
        val episodes = payload.distinctEpisodes
        val current = _uiState.value
        // Order of choice: the episode already in the state, then the requested one, then the
        // payload's playbackTarget, each only if it is in the list. For example, after the user
        // moved to episode 8, a refreshed detail keeps 8 even though the load asked for 5.
        val target = episodes.firstOrNull { it.episodeId == current.episodeId }
            ?: episodes.firstOrNull { it.episodeId == episodeId }
            ?: payload.playbackTarget?.let { target -> episodes.firstOrNull { it.episodeId == target.episodeId } }
        _uiState.update {
            it.copy(
                detailPayload = payload,
                detailStatus = if (target == null) status.DetailStatus.Empty else status.DetailStatus.Loaded,
                title = payload.anime.title,
            )
        }
        // A detail refresh for the episode already loading leaves the stream alone. A forced
        // refresh, or a cleared loadingEpisodeId as after retry, restarts it.
        if (target != null && (target.episodeId != loadingEpisodeId || forceRefresh)) {
            // The load's resume position applies only to the episode the load named. Any other
            // target starts with null and reads saved progress instead.
            startEpisode(target, resumeMs = if (target.episodeId == loaded?.episodeId) loaded?.resumeMs else null)
        }
    }

    /** Stops the current stream and starts the given episode from its saved position. */
    private fun startEpisode(episode: AnimeEpisode, resumeMs: Long?) {
        val episodeId = episode.episodeId
        val state = _uiState.value
        // Saves the outgoing episode's last position while the state still names that episode; the
        // update below replaces it.
        saveCurrentProgress(force = true)
        // The old QoE session ends before the generation is bumped, so the old source job's late
        // emissions carry a stale generation.
        endPlaybackSession()
        loadGeneration++
        loadingEpisodeId = episodeId
        startupFallbackUsed = false
        lastSavedPositionMs = -1L
        danmakuController.reset()
        brasaNexController.clearDiagnosticsLog()
        // The caller's position is checked without a duration. For example, 3000 ms is under
        // MIN_RESUME_MS and gives null. The finished flag counts only for the episode the load
        // named.
        val resumeAt = resumePositionFor(resumeMs, null, loaded?.isFinished == true && episodeId == loaded?.episodeId)
        // Clears every field derived from the stream, so nothing of the previous episode shows
        // while the new source loads.
        _uiState.update {
            it.copy(
                episodeId = episodeId,
                playbackSource = null,
                playbackAction = null,
                playbackSourceError = null,
                mediaUrl = null,
                autoRouteUrl = null,
                progress = null,
                resumePromptPositionMs = resumeAt,
                autoResumePositionMs = null,
                nextEpisodeVisible = false,
                panel = null,
            )
        }
        // state is the snapshot taken before the update, which still holds the page's animeId.
        playbackSessionTracker.startSession(episodeId, state.animeId, PlaybackSessionEndReason.Switch)
        // The saved progress is looked up only when the caller gave no resumable position;
        // otherwise the caller's position wins.
        if (resumeAt == null) refreshProgress(episodeId)
        // A prepared source is used only if it belongs to this episode and isUsableAt accepts it.
        // Either way it is consumed here.
        val prepared = preparedNext?.takeIf { it.key.episodeId == episodeId && it.isUsableAt() }
        preparedNext = null
        // Both the pending preparation and the previous source collection are cancelled before the
        // new job launches.
        prepareNextJob?.cancel()
        sourceJob?.cancel()
        // Captured before the launch, so the collector compares emissions against this start's
        // generation and not a later one.
        val generation = loadGeneration
        sourceJob = viewModelScope.launch(BackgroundTaskExceptionHandler(this@PlayViewModel, "source")) {
            val collector = PlaybackSourceCollector(this@PlayViewModel, episodeId, generation)
            // A downloaded episode whose lease allows it plays from the downloads' cache; online emissions give way to it.
            resolveOfflineSource(episodeId)?.let { collector.emit(it) }
            // A prepared source replaces the online flow entirely: it is emitted once, and no
            // observation starts.
            if (prepared != null) {
                logPlaybackEvent("prepared_next_used", "episode_id" to episodeId)
                collector.emit(prepared.source)
            } else {
                observePlayback(episodeId).collect(collector)
            }
        }
        // Recorded at most once per episode in a row; see trackPlay.
        trackPlay(state.animeId, episodeId)
    }

    /**
     * Reads the saved progress of the episode; a position worth resuming shows the resume prompt.
     */
    private fun refreshProgress(episodeId: Long) {
        // Runs asynchronously, so the answer may arrive after the user has switched episodes.
        viewModelScope.launch(BackgroundTaskExceptionHandler(this@PlayViewModel, "progress")) {
            // With no saved record, nothing changes.
            val progress = getEpisodeProgress(episodeId) ?: return@launch
            _uiState.update { current ->
                if (current.episodeId != episodeId) return@update current
                // The answer is dropped if another episode is now current. An existing prompt
                // position is kept. Otherwise the saved position goes through resumePositionFor:
                // for example, 600000 of 1400000 ms resumes, but 1200000 of 1400000 is past 85%
                // and does not.
                current.copy(
                    progress = progress,
                    resumePromptPositionMs = current.resumePromptPositionMs
                        ?: resumePositionFor(progress.positionMs, progress.durationMs, finished = false),
                )
            }
        }
    }

    private fun trackPlay(animeId: Long, episodeId: Long) {
        // Skips anime ids of 0 or less, and the episode already tracked.
        if (animeId <= 0L || trackedEpisodeId == episodeId) return
        trackedEpisodeId = episodeId
        viewModelScope.launch {
            // A failed tracking call is discarded and does not touch the page state.
            runCatching { trackAnimePlay(animeId, episodeId, selectedSourceCode ?: INSTALLATION_FINGERPRINT) }
        }
    }

    /** The episode's offline playback as the downloads page resolves it; a Ready plan becomes the page's source. */
    private suspend fun resolveOfflineSource(episodeId: Long): StreamResult.Ready? {
        // Reads the current session once. A signed-out user passes a null id.
        val userId = observeCurrentUser.observeSession().first()?.id?.toString()
        // A failure or a license that is not Ready returns null, so only online sources follow.
        val license = runCatching { resolveOfflinePlayback.resolveOfflinePlayback(episodeId, userId) }.getOrNull() as? LicenseState.Ready
            ?: return null
        // This source has no HLS URL and no URLs, so routes is empty, currentRoute and playerCode
        // are null, and isHls is false. Only the offline plan carries playback.
        return StreamResult.Ready(
            hlsUrl = null,
            hlsExpiresAtEpochSeconds = null,
            urls = emptyList(),
            animeId = _uiState.value.animeId.takeIf { it > 0L },
            dandanEpisodeId = null,
            dandanSynced = false,
            offlinePlaybackPlan = license.plan,
        )
    }

    // True only while the page's current episode is that episode and its source holds an offline
    // plan.
    fun isEpisodeOfflineReady(episodeId: Long): Boolean =
        (_uiState.value.playbackSource as? StreamResult.Ready)?.offlinePlaybackPlan != null &&
            _uiState.value.episodeId == episodeId

    fun setSelectedSourceCode(code: String?) {
        selectedSourceCode = code
    }

    fun logPlaybackEvent(event: String, vararg fields: Pair<String, Any?>) {
        // Writes one info line of the form "event=name key=value ...", with each value passed
        // through toSafeKey.
        Log.i(LOG_TAG, "event=$event " + fields.joinToString(" ") { (key, value) -> "$key=${toSafeKey(value)}" })
    }

    // Reports the current player code, HLS flag and resolved mode to the feedback controller.
    // applySource calls it after each source change.
    fun refreshBrasaNexState() {
        val state = _uiState.value
        val mode = brasaNexController.resolvePlaybackMode(state)
        brasaNexController.recordPlayback(state.episodeId, state.playerCode, state.isHls, mode)
    }

    // Ends with reason Switch, whereas onPageClosed and onCleared end with UserExit.
    fun endPlaybackSession() {
        playbackSessionTracker.endSession(PlaybackSessionEndReason.Switch)
    }

    /** A setting that changes how the stream is read ends the running QoE session. */
    fun resetPlaybackSession() {
        // Nothing restarts unless an episode is loading and its source is ready.
        val episodeId = loadingEpisodeId ?: return
        val state = _uiState.value
        if (state.playbackSource !is StreamResult.Ready) return
        // A new session starts first, then the current ready source is attached to it with
        // startPlayback.
        playbackSessionTracker.startSession(episodeId, state.animeId, PlaybackSessionEndReason.Switch)
        (state.playbackSource as? StreamResult.Ready)?.let { playbackSessionTracker.startPlayback(episodeId, it) }
    }

    fun retry() {
        val state = _uiState.value
        loadingEpisodeId = null
        // Clearing loadingEpisodeId makes applyLoadedDetail restart the episode. The refresh is
        // forced, and the current player code goes along as the source code.
        observeDetail(sourceCode = state.playerCode.orEmpty(), episodeId = state.episodeId, forceRefresh = true)
    }

    fun selectEpisode(episode: AnimeEpisode) {
        // Reselecting the episode already playing is ignored. While it has no source yet,
        // selecting it starts it again.
        if (episode.episodeId == _uiState.value.episodeId && _uiState.value.playbackSource != null) return
        startEpisode(episode, resumeMs = null)
    }

    fun playNext() {
        // Does nothing on the last episode.
        _uiState.value.nextEpisode?.let(::selectEpisode)
    }

    fun playPrevious() {
        // Does nothing on the first episode.
        _uiState.value.previousEpisode?.let(::selectEpisode)
    }

    /** With auto-next on, the end of an episode offers the next one; the last episode just ends. */
    fun onEpisodeEnded() {
        // The forced save happens first. With auto-next off, or no next episode, the save is all
        // that happens.
        saveCurrentProgress(force = true)
        val state = _uiState.value
        if (state.autoNext && state.nextEpisode != null) {
            _uiState.update { it.copy(nextEpisodeVisible = true) }
        }
    }

    /** Dismisses the next-episode overlay; playNow moves on at once. */
    fun dismissNext(playNow: Boolean) {
        _uiState.update { it.copy(nextEpisodeVisible = false) }
        if (playNow) playNext()
    }

    /**
     * Issues the next episode's stream ahead of time, once, while this one nears its end.
     */
    private fun prepareNextEpisode() {
        val next = _uiState.value.nextEpisode ?: return
        // Skips when this next episode is already prepared or a preparation is still running.
        if (preparedNext?.key?.episodeId == next.episodeId || prepareNextJob?.isActive == true) return
        prepareNextJob = viewModelScope.launch(BackgroundTaskExceptionHandler(this@PlayViewModel, "prepare_next")) {
            // Only the first emission of the next episode's stream is taken. A result that is not
            // Ready, or not playable, is dropped without a message.
            val source = observePlayback(next.episodeId).first() as? StreamResult.Ready ?: return@launch
            if (!source.isPlayable()) return@launch
            // Keyed by the next episode and the current loadGeneration, and stamped with the
            // monotonic elapsedRealtime clock at preparation.
            preparedNext = PreparedNextPlaybackSource(
                key = TimestampKey(next.episodeId, loadGeneration),
                source = source,
                preparedAtElapsedRealtimeMillis = SystemClock.elapsedRealtime(),
            )
            logPlaybackEvent("next_prepared", "episode_id" to next.episodeId)
            // The next episode's head bytes and moov go into the shared media cache ahead of time.
            nextEpisodeWarmup.writeSegment(next.episodeId, SegmentRequest(source.urls, source.cacheContext))
        }
    }

    /**
     * Moves to another route of the same stream: the chosen URL plays, the others stay alternates.
     */
    fun selectPlaybackRoute(url: String) {
        val ready = _uiState.value.playbackSource as? StreamResult.Ready ?: return
        // A null from switchRoute leaves the source as it is, and nothing is logged.
        val switched = switchRoute(ready, url) ?: return
        logPlaybackEvent("route_selected", "episode_id" to _uiState.value.episodeId)
        applySource(switched)
    }

    /**
     * The player could not start the current route: the next startup alternate is tried once.
     */
    fun onStartupFailure(kind: PlaybackStartupFailureKind) {
        // The report open on 视频无法播放 probes the stream again.
        brasaNexController.reportUnplayable()
        // Only a ready source can fall back. The feedback report above runs even when it is not
        // ready.
        val ready = _uiState.value.playbackSource as? StreamResult.Ready ?: return
        // The flag is set only when a fallback is applied, and stays set until the next
        // startEpisode.
        val fallback = readyStateFallback.fallbackFor(ready, kind, startupFallbackUsed) ?: return
        startupFallbackUsed = true
        logPlaybackEvent("startup_fallback", "episode_id" to _uiState.value.episodeId, "kind" to kind.name)
        applySource(fallback)
    }

    private fun applySource(source: StreamResult.Ready) {
        _uiState.update {
            // mediaUrl follows the new source's first URL, and the player action is rebuilt from
            // that source.
            it.copy(playbackSource = source, playbackAction = source.toPlayerAction(), mediaUrl = getFirstSourceUrl(source))
        }
        // The episode comes from the state, and every route change passes clearCandidate = true.
        playbackSessionTracker.startPlayback(_uiState.value.episodeId, source, clearCandidate = true)
        refreshBrasaNexState()
    }

    /**
     * The player of the episode now playing: the signed stream is read through the app's media
     * data source, QoE hooks report to the running session.
     */
    fun createPlayerEngine(context: Context): Media3PlayerEngine {
        val state = _uiState.value
        // For example, episode 42 at generation 3 gives "ep42-g3". The same id names both the
        // trace and the cache session.
        val traceSessionId = "ep${state.episodeId}-g$loadGeneration"
        // An offline plan reads only the downloads' cache, every request under the plan's key.
        val plan = (state.playbackSource as? StreamResult.Ready)?.offlinePlaybackPlan
        // Offline reads need the media cache. If it is null, the online path is used even when a
        // plan exists.
        val offlineCache = mediaCache.cache.takeIf { plan != null }
        return Media3PlayerEngine(
            context = context,
            dataSourceFactory = if (plan != null && offlineCache != null) {
                OfflineCacheOnlyDataSourceFactory(offlineCache, plan.cacheKey, traceSessionId)
            } else {
                // Registration happens while the factory is built, replacing any earlier engine's
                // cache session.
                registerPlayingCacheSession(traceSessionId, state.episodeId, state.playbackSource as? StreamResult.Ready)
                onlineRoutingFactory()
            },
            playbackTraceSessionId = traceSessionId,
            sourceMode = playbackSourceLabel(state.playbackSource),
            initialVideoEnhancementMode = state.videoEnhancementMode.toPlayerEnhancementMode(),
            videoEnhancementFailureState = enhancementFailureState,
            videoEnhancementDiagnostics = enhancementDiagnostics,
            videoEnhancementDebugOverrides = enhancementDebugOverrides,
            problemReporter = problemReporter,
            networkTransfers = networkTransfers,
            qoeHooks = playbackSessionTracker.createListener(state.episodeId),
        )
    }

    /**
     * Online media reads go through the shared media cache where the playing session's cache context gives a URL a
     * key (written while the write gate is open, read only while it is closed), else straight upstream.
     */
    private fun onlineRoutingFactory(): DataSource.Factory {
        // The cache may be null. The content-length tracker and the prefix route resolver are then
        // passed as null.
        val cache = mediaCache.cache
        return OnlineMediaRoutingDataSourceFactory(
            upstreamFactory = mediaDataSourceFactory,
            cacheFactory = mediaCache.readOnlyFactory,
            localFileSpoolFactory = mediaCache.readWriteFactory,
            keyResolver = mediaSessions,
            writeGate = cacheWriteGate,
            routePolicy = mediaCacheIndex,
            onCacheFailure = { logPlaybackEvent("media_cache_failure", "episode_id" to _uiState.value.episodeId) },
            playbackTracker = cache?.let { ContentLengthResolver(it::getCachedLength) },
            routeResolver = cache?.let { BytesForPrefixAdapter(PrefixCacheOperations(it)) },
            eventLogger = cacheEvents,
        )
    }

    /** The engine's session joins the media-cache registry with the source's cache context (none: nothing is keyed). */
    private fun registerPlayingCacheSession(sessionId: String, episodeId: Long, source: StreamResult.Ready?) {
        // Removing first keeps at most one session from this view model in the registry.
        removePlayingCacheSession()
        // With no source, or no cache context, nothing is registered and playingCacheSessionId
        // stays null.
        val context = source?.cacheContext ?: return
        mediaSessions.registerSession(MediaSessionDescriptor(sessionId, episodeId, context.toMediaCacheContext(), MediaRendition("source")))
        playingCacheSessionId = sessionId
    }

    private fun removePlayingCacheSession() {
        playingCacheSessionId?.let(mediaSessions::removeSession)
        playingCacheSessionId = null
    }

    fun onFirstFrameRendered() {
        val state = _uiState.value
        // Signals the first frame through a listener for the current episode, then reports the
        // player code and HLS flag to the feedback controller.
        playbackSessionTracker.createListener(state.episodeId).onFirstFrame()
        brasaNexController.reportPlayback(state.playerCode, state.isHls)
    }

    /**
     * Saves the play position: forced snapshots always, periodic ones once the position moved
     * far enough. Near the end the next episode is prepared.
     */
    fun saveProgressSnapshot(snapshot: PlaybackProgressSnapshot) {
        val state = _uiState.value
        // Drops snapshots for any other episode, and negative positions.
        if (snapshot.episodeId != state.episodeId || snapshot.positionMs < 0L) return
        // For example, a duration of 1440000 ms at position 1415000 leaves 25000, which is within
        // 30000, so the next episode is prepared. An unknown duration (0) never triggers this.
        if (snapshot.durationMs > 0L && snapshot.durationMs - snapshot.positionMs <= PREPARE_NEXT_WINDOW_MS) {
            prepareNextEpisode()
        }
        // Periodic snapshots within 10 s of the last saved position are skipped: with the last
        // save at 60000, 68000 is skipped but 71000 saves. The first snapshot of an episode (last
        // -1) always saves.
        if (!snapshot.force && lastSavedPositionMs >= 0L &&
            kotlin.math.abs(snapshot.positionMs - lastSavedPositionMs) < SAVE_INTERVAL_MS
        ) {
            return
        }
        lastSavedPositionMs = snapshot.positionMs
        // When metadata is null, the anime id comes from the state, and only if it is positive.
        val metadata = state.buildTrackingPayload()
        val input = SetPlayProgressInput(
            episodeId = snapshot.episodeId,
            positionMs = snapshot.positionMs,
            durationMs = snapshot.durationMs.takeIf { it > 0L },
            playerCode = snapshot.playerCode ?: state.playerCode,
            animeId = metadata?.animeId ?: state.animeId.takeIf { it > 0L },
            animeTitle = metadata?.animeTitle,
            animeCoverUrl = metadata?.animeCoverUrl,
            episodeNumber = metadata?.episodeNumber,
            episodeTitle = metadata?.episodeTitle,
            playbackGeneration = loadGeneration,
        )
        // NonCancellable makes the save coroutine independent of viewModelScope's job, so it still
        // runs when called from onCleared.
        viewModelScope.launch(NonCancellable + BackgroundTaskExceptionHandler(this@PlayViewModel, "save_progress")) {
            savePlayProgress(input)
        }
    }

    private fun saveCurrentProgress(force: Boolean) {
        val state = _uiState.value
        // Needs saved progress for the current episode and a position already recorded in this
        // episode start. The duration comes from that progress, with 0 when unknown.
        val progress = state.progress ?: return
        if (progress.episodeId != state.episodeId || lastSavedPositionMs < 0L) return
        saveProgressSnapshot(
            PlaybackProgressSnapshot(state.episodeId, lastSavedPositionMs, progress.durationMs ?: 0L, state.playerCode, force),
        )
    }

    /** A finished cast session saves the position the TV reached. */
    fun forwardPlaybackSnapshot(episodeId: Long, positionMs: Long, durationMs: Long) {
        // Forced, so it bypasses the 10 s throttle. An episodeId other than the current one is
        // still dropped by saveProgressSnapshot.
        saveProgressSnapshot(PlaybackProgressSnapshot(episodeId, positionMs, durationMs, _uiState.value.playerCode, force = true))
    }

    fun setCasting(casting: Boolean) {
        // A repeated value returns early, so the feedback mode changes only on real transitions.
        if (_uiState.value.isCasting == casting) return
        _uiState.update { it.copy(isCasting = casting) }
        brasaNexController.setPlaybackMode(if (casting) BrasaNexPlaybackMode.Cast else BrasaNexPlaybackMode.Online)
    }

    /** The anime's favourite status (null removes it) goes to the server; the detail shown takes the status it answers. */
    fun setFavoriteStatus(status: FavoriteStatus?) {
        // Requires a loaded detail. The busy flag is set before the request goes out.
        val animeId = _uiState.value.detailPayload?.anime?.id ?: return
        _uiState.update { it.copy(isFavoriteBusy = true) }
        viewModelScope.launch {
            val result = updateFavorite.updateFavorite(animeId, status)
            _uiState.update { state ->
                val payload = state.detailPayload
                // A failure shows the server message, or a fixed text when that is blank. A
                // success updates the status only if the same anime is still shown. In every case
                // the busy flag clears.
                when {
                    result is SetFavoriteResult.Failure ->
                        state.copy(isFavoriteBusy = false, message = result.message.ifBlank { "收藏状态更新失败，请稍后重试" })
                    result is SetFavoriteResult.Success && payload?.anime?.id == animeId ->
                        state.copy(isFavoriteBusy = false, detailPayload = payload.copy(favoriteStatus = result.status))
                    else -> state.copy(isFavoriteBusy = false)
                }
            }
        }
    }

    fun dismissResumePrompt() {
        // The prompt's position moves to autoResumePositionMs, so dismissing the prompt still
        // resumes there. restartFromBeginning clears both.
        _uiState.update { it.copy(autoResumePositionMs = it.resumePromptPositionMs, resumePromptPositionMs = null) }
    }

    fun restartFromBeginning() {
        _uiState.update { it.copy(resumePromptPositionMs = null, autoResumePositionMs = null) }
    }

    // Settings: each change is written to the preferences, and the preferences flow updates the state.

    private fun updateSettings(transform: (XfdmPlayerSettings) -> XfdmPlayerSettings) {
        // Reads the latest stored settings, applies the transform and writes the result. The state
        // changes only when the preferences flow emits.
        viewModelScope.launch {
            val current = playerPreferences.playerSettingsFlow.first()
            playerPreferences.setPlayerSettings(transform(current))
        }
    }

    // For example, 4f is stored as 3f and 0.25f as 0.5f.
    fun setSpeed(speed: Float) = updateSettings { it.copy(speed = speed.coerceIn(MIN_SPEED, MAX_SPEED)) }

    fun setLongPressSpeed(speed: XfdmLongPressSpeed) = updateSettings { it.copy(longPressSpeed = speed) }

    fun setVideoAspect(aspect: XfdmVideoAspect) = updateSettings { it.copy(videoAspect = aspect) }

    fun setVideoEnhancementMode(mode: XfdmVideoEnhancementMode) = updateSettings { it.copy(videoEnhancementMode = mode) }

    fun toggleAutoNext() = updateSettings { it.copy(autoNext = !it.autoNext) }

    fun toggleAutoPictureInPicture() = updateSettings { it.copy(autoPictureInPicture = !it.autoPictureInPicture) }

    fun toggleSkipHeadTail() = updateSettings { it.copy(skipHeadTail = !it.skipHeadTail) }

    fun toggleDanmakuHitSelect() = updateSettings { it.copy(danmakuHitSelectEnabled = !it.danmakuHitSelectEnabled) }

    fun toggleDanmaku() = updateSettings { it.copy(danmakuOn = !it.danmakuOn) }

    // Kept within 0.1 to 1, so this setting cannot make danmaku fully transparent.
    fun setDanmakuOpacity(opacity: Float) = updateSettings { it.copy(danmakuOpacity = opacity.coerceIn(0.1f, 1f)) }

    fun setDanmakuDensity(density: XfdmDanmakuDensity) = updateSettings { it.copy(danmakuDensity = density) }

    fun setDanmakuTextSize(size: XfdmDanmakuTextSize) = updateSettings { it.copy(danmakuTextSize = size) }

    fun setDanmakuDisplayArea(area: XfdmDanmakuDisplayArea) = updateSettings { it.copy(danmakuDisplayArea = area) }

    fun toggleDanmakuModeVisibility(mode: DanmakuMode) = updateSettings {
        when (mode) {
            DanmakuMode.Scroll -> it.copy(danmakuShowScroll = !it.danmakuShowScroll)
            DanmakuMode.Top -> it.copy(danmakuShowTop = !it.danmakuShowTop)
            DanmakuMode.Bottom -> it.copy(danmakuShowBottom = !it.danmakuShowBottom)
        }
    }

    /** Switching the external source on or off loads the episode's danmaku again. */
    fun toggleExternalDanmaku() {
        viewModelScope.launch {
            val current = playerPreferences.playerSettingsFlow.first()
            playerPreferences.setPlayerSettings(current.copy(externalDanmakuOn = !current.externalDanmakuOn))
            // The state takes the new flag at once, before the reload, rather than waiting for the
            // preferences flow.
            _uiState.update { it.copy(externalDanmakuEnabled = !current.externalDanmakuOn) }
            reloadDanmaku(force = false, feedback = false)
        }
    }

    fun refreshExternalDanmaku() = reloadDanmaku(force = true, feedback = true)

    private fun reloadDanmaku(force: Boolean, feedback: Boolean) {
        // Needs a ready source. Its anime id wins over the page's when present, and force asks for
        // a forced external sync.
        val state = _uiState.value
        val ready = state.playbackSource as? StreamResult.Ready ?: return
        danmakuController.loadDanmaku(
            state.episodeId,
            ready.animeId ?: state.animeId,
            ready.dandanEpisodeId,
            ready.dandanSynced,
            forceDandanSync = force,
            showRefreshFeedback = feedback,
        )
    }

    fun toggleScreenLock() {
        // Locking or unlocking always shows the chrome.
        _uiState.update { it.copy(screenLocked = !it.screenLocked, chromeVisible = true) }
    }

    fun toggleChrome() {
        _uiState.update { it.copy(chromeVisible = !it.chromeVisible) }
    }

    fun setChromeVisible(visible: Boolean) {
        _uiState.update { it.copy(chromeVisible = visible) }
    }

    fun dismissLandscapeChromeHint() {
        // Hidden at once. The seen flag is stored asynchronously.
        _uiState.update { it.copy(landscapeChromeHintVisible = false) }
        viewModelScope.launch { playerPreferences.markPlayerLandscapeChromeHintSeen() }
    }

    fun openPanel(panel: PlayPanel) {
        _uiState.update { it.copy(panel = panel) }
    }

    fun closePanel() {
        _uiState.update { it.copy(panel = null) }
    }

    fun selectTab(tab: PlayTab) {
        _uiState.update { it.copy(tab = tab) }
        // Selecting the comment tab asks the controller to load, and loadCommentsIfIdle decides
        // whether a load starts.
        if (tab == PlayTab.Comment) commentsController.loadCommentsIfIdle()
    }

    // Comments of the anime

    fun selectCommentSort(sort: CommentSort) = commentsController.changeSort(sort)

    fun loadMoreComments() = commentsController.loadMoreComments()

    fun postComment(text: String, replyId: Long?) = commentsController.postComment(text, replyId)

    fun deleteComment(commentId: Long) = commentsController.deleteComment(commentId)

    fun loadCommentReplies(commentId: Long) = commentsController.loadCommentReplies(commentId)

    fun reportComment(commentId: Long, reason: CommentReportReason) = commentsController.reportComment(commentId, reason)

    fun toggleCommentLike(commentId: Long) = commentsController.toggleCommentLike(commentId)

    fun clearMessage() {
        _uiState.update { it.copy(message = null) }
    }

    // Danmaku

    fun updateDanmakuDraft(text: String) = danmakuController.updateDraft(text)

    fun setDanmakuColor(color: String) = danmakuController.setColor(color)

    fun setDanmakuMode(mode: DanmakuMode) = danmakuController.setMode(mode)

    fun sendDanmaku(timeMs: Long) = danmakuController.send(timeMs)

    fun onDanmakuHit(row: DanmakuRow, playing: Boolean) {
        // Hits are ignored unless hit selection is on in the settings.
        if (_uiState.value.danmakuHitSelectEnabled) danmakuController.onHit(row, playing)
    }

    fun openDanmakuReportReasons() = danmakuController.openReportReasons()

    fun reportDanmaku(reason: CommentReportReason) = danmakuController.report(reason)

    fun blockDanmakuFromActionSheet() = danmakuController.blockFromActionSheet()

    fun dismissDanmakuActionSheet() = danmakuController.dismissActionSheet()

    // Episode feedback

    /** Opens the report on 视频无法播放 with the user's earlier report of the episode (its card, the follow-up it allows). */
    fun openBrasaNex() = brasaNexController.requestReroute()

    fun selectBrasaNexReason(reason: BrasaNexReason) = brasaNexController.chooseReason(reason)

    fun updateBrasaNexDescription(description: String) = brasaNexController.setRemark(description)

    fun submitBrasaNex() = brasaNexController.onSheetOpened()

    fun confirmBrasaNexReroute() = brasaNexController.resumeDraftSubmit()

    fun dismissBrasaNexReroute() = brasaNexController.dismissSheet()

    fun followUpLatestBrasaNex() = brasaNexController.applyReroute()

    fun reportDifferentBrasaNexIssue() = brasaNexController.renewSubmissionId()

    fun dismissBrasaNex() = brasaNexController.cancelJobsAndReset()

    fun finishBrasaNex(): PlayProductFeedbackRequest = brasaNexController.finishSubmit()

    // Comment jobs are cancelled first. The forced save still runs through its NonCancellable
    // launch; then the QoE session ends as a user exit and the cache session is unregistered.
    override fun onCleared() {
        commentsController.cancelJobs()
        saveCurrentProgress(force = true)
        playbackSessionTracker.endSession(PlaybackSessionEndReason.UserExit)
        removePlayingCacheSession()
        super.onCleared()
    }

    // Null when the package info cannot be read.
    private fun appVersionName(): String? = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }.getOrNull()

    companion object {
        private const val LOG_TAG = "XfdmPlaybackTrace"
        private const val INSTALLATION_FINGERPRINT = "android"
        const val SAVE_INTERVAL_MS = 10_000L
        const val PREPARE_NEXT_WINDOW_MS = 30_000L
        const val MIN_SPEED = 0.5f
        const val MAX_SPEED = 3f
        // Positions under 5 s are not offered for resume.
        const val MIN_RESUME_MS = 5_000L
        // At or past 85% of the duration, a position counts as watched and is not resumed.
        const val FINISHED_RATIO = 0.85

        /**
         * A saved position is resumed unless the episode was finished, the position is within the
         * first seconds, or it passed the share that counts as watched.
         */
        fun resumePositionFor(positionMs: Long?, durationMs: Long?, finished: Boolean): Long? {
            // For example, 4000 ms gives null.
            if (finished || positionMs == null || positionMs < MIN_RESUME_MS) return null
            // With a duration of 1400000, the threshold is 1190000: 700000 resumes and 1200000
            // does not. An unknown or zero duration skips this check.
            if (durationMs != null && durationMs > 0L && positionMs >= durationMs * FINISHED_RATIO) return null
            return positionMs
        }
    }
}

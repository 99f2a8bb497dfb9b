/*
 * Commits online stream results for one episode load, tagged with a load generation, into the UI
 * state. An emission is logged and dropped if its episode is no longer the one loading or is ready
 * offline. Otherwise the commit is logged, the UI state takes the source, its player action and
 * first URL, and a Ready result also starts session tracking, refreshes state and loads danmaku.
 */
package com.obnetor.xfdm.feature.play

import kotlinx.coroutines.flow.update
import app.brasanex.StreamResult

class PlaybackSourceCollector(private val model: PlayViewModel, private val episodeId: Long, private val loadGen: Long) : kotlinx.coroutines.flow.FlowCollector<StreamResult> {
    override suspend fun emit(value: StreamResult) = handlePlaybackSource(value)

    suspend fun handlePlaybackSource(source: StreamResult) {
        // For example, if loading moved from episode 5 to episode 6, loadingEpisodeId is 6, so a
        // late emission for 5 is logged as stale_episode.
        val staleEpisode = model.loadingEpisodeId != episodeId
        val offlineReady = model.isEpisodeOfflineReady(episodeId)
        if (staleEpisode || offlineReady) {
            model.logPlaybackEvent(
                "online_source_ignored",
                "load_gen" to loadGen,
                "episode_id" to episodeId,
                "emitted_mode" to playbackSourceLabel(source),
                "reason" to if (staleEpisode) "stale_episode" else "offline_ready",
            )
            return
        }
        // This is logged before the state update below, so from_mode records the source being
        // replaced.
        model.logPlaybackEvent(
            "source_commit",
            "load_gen" to loadGen,
            "episode_id" to episodeId,
            "origin" to "online_emission",
            "from_mode" to playbackSourceLabel(model._uiState.value.playbackSource),
            "to_mode" to playbackSourceLabel(source),
            "result" to source.playbackStatusName(),
        )
        model._uiState.update {
            it.copy(
                playbackSource = source,
                playbackAction = source.toPlayerAction(),
                mediaUrl = getFirstSourceUrl(source),
            )
        }
        if (source is StreamResult.Ready) {
            model.playbackSessionTracker.startPlayback(episodeId, source)
            model.playbackSessionTracker.reportResult(episodeId, source)
            model.refreshBrasaNexState()
            // When the stream result has no anime id, the anime id already in the UI state is
            // used.
            model.danmakuController.loadDanmaku(
                episodeId,
                source.animeId ?: model._uiState.value.animeId,
                source.dandanEpisodeId,
                source.dandanSynced,
            )
        }
    }
}

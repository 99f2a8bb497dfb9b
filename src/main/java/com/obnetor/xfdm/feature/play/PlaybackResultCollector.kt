/*
 * Routes each access result for one load request to the view model. Content is passed on with the
 * request's source code, episode id and refresh flag. Locked and not-found results end the session
 * and clear the source, action and URL. An error sets a failed detail status.
 */
package com.obnetor.xfdm.feature.play

import kotlinx.coroutines.flow.update
import status.DetailStatus

class PlaybackResultCollector(private val model: PlayViewModel, private val sourceCode: String, private val episodeId: Long?, private val forceRefresh: Boolean) : kotlinx.coroutines.flow.FlowCollector<com.obnetor.xfdm.domain.repository.AnimeAccess> {
    override suspend fun emit(value: com.obnetor.xfdm.domain.repository.AnimeAccess) = handleLoadResult(value)

    suspend fun handleLoadResult(result: com.obnetor.xfdm.domain.repository.AnimeAccess) {
        when (result) {
            is com.obnetor.xfdm.domain.repository.AnimeAccess.Content -> model.applyLoadedDetail(result.payload, sourceCode, episodeId, forceRefresh)
            is com.obnetor.xfdm.domain.repository.AnimeAccess.Locked -> {
                // The clearing here is the same as in the NotFound branch; only the status
                // differs, ExamGate versus Empty.
                model.endPlaybackSession()
                model._uiState.update {
                    it.copy(
                        detailStatus = DetailStatus.ExamGate,
                        playbackSource = null,
                        playbackAction = null,
                        mediaUrl = null,
                    )
                }
            }
            is com.obnetor.xfdm.domain.repository.AnimeAccess.NotFound -> {
                model.endPlaybackSession()
                model._uiState.update {
                    it.copy(
                        detailStatus = DetailStatus.Empty,
                        playbackSource = null,
                        playbackAction = null,
                        mediaUrl = null,
                    )
                }
            }
            is com.obnetor.xfdm.domain.repository.AnimeAccess.Error -> {
                // Unlike the Locked and NotFound branches, an error does not end the session or
                // clear the source, action and URL. It only cancels the comment jobs and sets a
                // failed status carrying the message.
                model.commentsController.cancelJobs()
                model._uiState.update {
                    it.copy(detailStatus = DetailStatus.Failed(result.message))
                }
            }
        }
    }
}

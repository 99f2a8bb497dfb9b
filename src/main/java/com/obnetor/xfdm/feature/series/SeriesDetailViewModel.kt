/*
 * Loads one series' detail into a state flow and turns a request to play its first season into
 * one-shot effects. Both loadSeries and retry set Loading, cancel any running load and launch a
 * fetch whose result toUiState maps to a state. The consecutiveFailures counter is shared by those
 * mappings. playFirstSeason acts only once Content is shown: it looks up the first season's anime
 * detail and sends either a Play or a Message effect through the buffered channel.
 */
package com.obnetor.xfdm.feature.series

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.cast.usecase.ObserveAnimeDetailUseCase
import seriesdetail.GetSeriesDetailUseCase
import com.obnetor.xfdm.domain.repository.AnimeAccess
import com.obnetor.xfdm.domain.repository.SeriesResult
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

@HiltViewModel
class SeriesDetailViewModel @Inject constructor(
    private val getSeriesDetail: GetSeriesDetailUseCase,
    private val observeAnimeDetail: ObserveAnimeDetailUseCase
) : ViewModel() {

    private val mutableUiState = MutableStateFlow<SeriesUiState>(SeriesUiState.Loading)
    val uiState: StateFlow<SeriesUiState> = mutableUiState.asStateFlow()

    /**
     * A buffered channel keeps effects until a collector reads them, and receiveAsFlow hands each
     * effect to only one collector.
     */
    private val effectChannel = Channel<SeriesEffect>(Channel.BUFFERED)
    val effects: Flow<SeriesEffect> = effectChannel.receiveAsFlow()

    private var currentSeriesId: Long? = null
    private var loadJob: Job? = null
    private var playJob: Job? = null
    /**
     * Counts Error results in a row across loads and retries; any other result resets it.
     */
    private var consecutiveFailures = 0

    fun emit(effect: SeriesEffect) {
        viewModelScope.launch { effectChannel.send(effect) }
    }

    fun loadSeries(seriesId: Long) {
        // Same series is already being loaded
        if (currentSeriesId == seriesId && loadJob?.isActive == true) return
        currentSeriesId = seriesId
        // Cancelling the earlier load stops a slower result for an old series from overwriting the
        // state of the new one.
        loadJob?.cancel()
        mutableUiState.value = SeriesUiState.Loading
        loadJob = viewModelScope.launch {
            mutableUiState.value = getSeriesDetail.execute(seriesId).toUiState()
        }
    }

    fun playFirstSeason() {
        // Taps before the detail has loaded, or after a failure, are ignored.
        val currentState = mutableUiState.value as? SeriesUiState.Content ?: return
        val firstSeason = currentState.detail.seasons.firstOrNull() ?: run {
            emit(SeriesEffect.Message("暂无可播放的作品"))
            return
        }
        // A second tap while a lookup is still running is dropped, so only one lookup runs at a
        // time.
        if (playJob?.isActive == true) return
        playJob = viewModelScope.launch {
            // first() takes one value and stops collecting, so later updates of the detail flow
            // send no more effects.
            when (val result = observeAnimeDetail.observeAnimeDetail(firstSeason.id).first()) {
                is AnimeAccess.Content -> {
                    val target = result.payload.playbackTarget
                    if (target != null) {
                        effectChannel.send(SeriesEffect.Play(firstSeason.id, target))
                    } else {
                        effectChannel.send(SeriesEffect.Message("暂无可播放的剧集"))
                    }
                }
                is AnimeAccess.Locked -> effectChannel.send(SeriesEffect.Message("该作品需完成综合考试后才能播放"))
                is AnimeAccess.NotFound -> effectChannel.send(SeriesEffect.Message("暂无可播放的剧集"))
                is AnimeAccess.Error -> effectChannel.send(SeriesEffect.Message(result.message))
            }
        }
    }

    fun retry() {
        // Does nothing before the first loadSeries call. Unlike loadSeries, it restarts even when
        // a load is active.
        val seriesId = currentSeriesId ?: return
        loadJob?.cancel()
        mutableUiState.value = SeriesUiState.Loading
        loadJob = viewModelScope.launch {
            mutableUiState.value = getSeriesDetail.execute(seriesId).toUiState()
        }
    }

    /**
     * For example, Error, Error, Error gives counts 1, 2 and 3; a Content or NotFound result in
     * between starts the count from 0 again.
     */
    private fun SeriesResult.toUiState(): SeriesUiState {
        return when (this) {
            is SeriesResult.Content -> {
                consecutiveFailures = 0
                SeriesUiState.Content(detail)
            }

            is SeriesResult.NotFound -> {
                consecutiveFailures = 0
                SeriesUiState.NotFound(seriesId)
            }

            is SeriesResult.Error -> {
                consecutiveFailures += 1
                SeriesUiState.Error(message, consecutiveFailures)
            }
        }
    }
}

/*
 * Records one route selection: when it was recorded, how many candidates there were, whether they
 * raced, the winner's order, source and cache validity, and a row for each candidate.
 */
package com.obnetor.xfdm.core.media.route

import com.obnetor.xfdm.domain.model.play.PlaybackRouteSelectionOutcome

data class PlaybackRouteSelectionDiagnostic(
    val recordedAtWallClockMillis: Long,
    val candidateCount: Int,
    val raced: Boolean,
    val outcome: PlaybackRouteSelectionOutcome,
    val winnerServerOrder: Int,
    val winnerSourceCode: String,
    val winnerCacheContextValid: Boolean,
    val candidates: List<PlaybackRouteCandidateDiagnostic>,
)

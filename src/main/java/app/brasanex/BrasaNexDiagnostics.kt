/*
 * Holds optional playback diagnostics that SubmitBrasaNexInput can carry with a report.
 * schemaVersion defaults to 1, and every other field defaults to null, so callers set only the
 * values they actually observed.
 */
package app.brasanex

import com.obnetor.xfdm.domain.model.play.BrasaNexDanmakuSymptom
import com.obnetor.xfdm.domain.model.play.BrasaNexPlaybackMode
import com.obnetor.xfdm.domain.model.play.BrasaNexRouteSwitchResult
import com.obnetor.xfdm.domain.model.play.BrasaNexStage

/**
 * Nullable fields keep "not measured" distinct from zero or false, as with hasFirstFrame or
 * stallCount.
 */
data class BrasaNexDiagnostics(
    val schemaVersion: Int = 1,
    val stage: BrasaNexStage? = null,
    val errorCode: String? = null,
    val httpStatus: Int? = null,
    val hasFirstFrame: Boolean? = null,
    val windowMs: Int? = null,
    val stallCount: Int? = null,
    val stallTotalMs: Int? = null,
    val retryCount: Int? = null,
    val routeSwitchResult: BrasaNexRouteSwitchResult? = null,
    val requestId: String? = null,
    val preflight: BrasaNexPreflightSnapshot? = null,
    val danmakuSymptom: BrasaNexDanmakuSymptom? = null,
    val playbackMode: BrasaNexPlaybackMode? = null,
)

package engine

import com.obnetor.xfdm.core.media.PlaybackMediaType
import com.obnetor.xfdm.core.media.PlayerVideoAspectMode
import com.obnetor.xfdm.core.media.PlayerVideoEnhancementMode
import com.obnetor.xfdm.core.media.VideoEnhancementStatus

/**
 * The player the play page drives: one source at a time, transport, speed, volume, aspect,
 * quality and video enhancement.
 */
interface PlayerEngine {
    val playWhenReady: Boolean
    val isBufferingFromUserAction: Boolean
    val currentPosition: Long
    val bufferedPosition: Long
    val duration: Long
    val isPlaying: Boolean
    val videoEnhancementStatus: VideoEnhancementStatus

    /** Recent network throughput in bytes per second, or null before enough has been read. */
    fun resolvePositionResumeTarget(nowMs: Long): Long?

    fun isBufferingPostSeek(): Boolean

    fun getVideoEnhancementDiagnostics(): VideoEnhancementInfo

    fun getAvailableVideoQualities(): List<VideoQualityOption>

    fun setVideoEnhancementMode(mode: PlayerVideoEnhancementMode)

    fun setSelectedVideoQuality(id: String?)

    fun setAutoQualityEnabled(enabled: Boolean)

    fun setPlaybackSpeedClamped(speed: Float)

    fun adjustPlaybackSpeed(speed: Float)

    fun setVolumeClamped(volume: Float)

    fun seekTo(positionMs: Long)

    fun play()

    fun pause()

    fun setSource(
        sourceUrl: String,
        startPositionMs: Long,
        mediaType: PlaybackMediaType?,
        startPaused: Boolean,
        inlinedMasterPlaylist: String?,
        inlinedVariantPlaylists: Map<String, String>,
    )

    fun setAspectMode(mode: PlayerVideoAspectMode)

    fun release()
}

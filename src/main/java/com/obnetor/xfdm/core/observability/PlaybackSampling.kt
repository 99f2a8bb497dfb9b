/*
 * Chooses a sample rate for an event kind, where null means the kind is not a playback session.
 */
package com.obnetor.xfdm.core.observability

internal object PlaybackSampling {
    fun resolveSampleRate(
        kind: String?,
        forceSample: Boolean,
        channel: String,
        enabled: Boolean,
        config: SamplingConfig,
    ): Double? =
        when {
            kind != "playback.session" -> null
            // Disabled is checked before forceSample, so a forced session still gets 0.0 when
            // sampling is off.
            !enabled -> 0.0
            forceSample -> 1.0
            else -> config.rateFor(channel)
        }
}

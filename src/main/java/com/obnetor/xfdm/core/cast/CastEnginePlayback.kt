/*
 * Lists the playback phases a cast session can report.
 */
package com.obnetor.xfdm.core.cast

enum class CastEnginePlayback {
    Idle,
    Buffering,
    Playing,
    Paused,
    Stopped,
    Error,
}

/*
 * Enumerates the playback modes, each paired with the lowercase string held in requestValue.
 */
package com.obnetor.xfdm.data.supabase.play

enum class AndroidPlaybackAction(val requestValue: String) {
    Auto(requestValue = "auto"),
    Hls(requestValue = "hls"),
    Fallback(requestValue = "fallback"),
    Download(requestValue = "download"),
    Cast(requestValue = "cast")
}

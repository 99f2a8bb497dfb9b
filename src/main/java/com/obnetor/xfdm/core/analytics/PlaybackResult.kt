/*
 * Lists playback outcomes, each mapped to a fixed snake_case wire string.
 */
package com.obnetor.xfdm.core.analytics

enum class PlaybackResult(val wireValue: String) {
    Started("started"),
    AddressFailure("address_failure"),
    MediaFailure("media_failure"),
    Completed("completed")
}

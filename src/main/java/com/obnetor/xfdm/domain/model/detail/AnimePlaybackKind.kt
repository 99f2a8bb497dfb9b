/*
 * Distinguishes starting playback of an anime from continuing it.
 */
package com.obnetor.xfdm.domain.model.detail

enum class AnimePlaybackKind {
    Continue,
    Start
}

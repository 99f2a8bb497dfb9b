/*
 * Immutable value that pairs a key with a display name and text.
 */
package com.obnetor.xfdm.feature.play.watchtogether

internal data class ValraLiaChatEchoUi(
    val key: String,
    val name: String,
    val text: String,
)

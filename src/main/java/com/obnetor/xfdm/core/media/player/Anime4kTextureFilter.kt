/*
 * Names the two texture sampling modes, nearest and linear, for Anime4K textures.
 */
package com.obnetor.xfdm.core.media.player

enum class Anime4kTextureFilter {
    Nearest,
    Linear
}

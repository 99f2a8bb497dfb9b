/*
 * Three video enhancement modes: Off, Standard and Anime4kFast.
 */
package com.obnetor.xfdm.core.media

enum class PlayerVideoEnhancementMode {
    Off,

    Standard,

    Anime4kFast,
}

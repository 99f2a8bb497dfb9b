/*
 * The three content tabs the play page's pager can show.
 */
package com.obnetor.xfdm.feature.play

enum class PlayTab {
    Anime,
    Chat,
    Comment
}

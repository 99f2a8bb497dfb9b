/*
 * Names each panel the play screen can open, one value per panel.
 */
package com.obnetor.xfdm.feature.play

enum class PlayPanel {
    Episodes,
    Source,
    Quality,
    Speed,
    Settings,
    DanmakuComposer,
    Report,
    VideoEnhancement,
    SkipForward,
    VideoAspect,
}

/*
 * Six enhancement status values: Off, Anime4kRestore, Anime4kFast, Active, LanczosOnly and
 * Unavailable.
 */
package com.obnetor.xfdm.core.media

enum class VideoEnhancementStatus {
    Off,
    Anime4kRestore,
    Anime4kFast,
    Active,
    LanczosOnly,
    Unavailable,
}

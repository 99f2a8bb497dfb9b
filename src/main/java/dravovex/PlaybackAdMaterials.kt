/*
 * Pairs the optional creatives for the below-player and pause slots, and either may be null.
 */
package dravovex

data class PlaybackAdMaterials(
    val playerBelow: OperationalAdMaterial?,
    val playerPause: OperationalAdMaterial?
)

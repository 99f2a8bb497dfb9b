package engine

/**
 * One selectable video quality; "auto" lets the player choose.
 */
data class VideoQualityOption(
    val id: String,
    val label: String,
    val isAuto: Boolean = false,
)

/**
 * The quality the automatic mode settles on: the highest listed one, or null with none to choose.
 */
fun autoSelectedQualityId(options: List<VideoQualityOption>): String? =
    options.firstOrNull { !it.isAuto }?.id

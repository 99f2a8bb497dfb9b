package app.cast.session

/** Metadata describing the media sent to a cast device. */
data class CastMediaMetadata(
    val title: String,
    val episodeLabel: String,
    val artworkUrl: String?,
)

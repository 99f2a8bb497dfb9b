package app.cast.session

/** A cast target as the app lists it. */
data class CastDevice(
    val id: String,
    val name: String,
)

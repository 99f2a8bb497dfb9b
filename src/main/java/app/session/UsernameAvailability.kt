package app.session

/**
 * The answer of the username availability check; Unavailable carries the reason code and the text
 * shown under the field.
 */
sealed interface UsernameAvailability {
    data object Available : UsernameAvailability

    data class Unavailable(val reason: String, val message: String) : UsernameAvailability
}

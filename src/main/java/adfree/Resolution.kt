package adfree

/**
 * A trusted time resolved from a stored anchor, or none when the clocks cannot be trusted.
 */
sealed interface Resolution {
    data class Cooldown(val epochSeconds: Long) : Resolution
    data object NoCooldown : Resolution
}

package adfree

/**
 * The ad-free decision for the current user: Free sees ads, Guest holds a valid ad-free permit,
 * Unresolved and ClockUncertain are not decided yet.
 */
enum class AdFreeState {
    Free,
    Guest,
    Unresolved,
    ClockUncertain,
}

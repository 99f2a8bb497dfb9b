package numeric

object LongBounds {
    /** [value] limited to [min]..[max]. */
    fun clamp(value: Long, min: Long, max: Long): Long = value.coerceIn(min, max)
}

/*
 * Models the year filter as all years, one exact year, or a Before year, each with a display
 * label.
 */
package discover

sealed class DiscoverYear {
    abstract val label: String

    data object All : DiscoverYear() {
        override val label = "全部"
    }

    data class Exact(val year: Int) : DiscoverYear() {
        override val label = year.toString()
    }

    data class Before(val year: Int) : DiscoverYear() {
        override val label = "更早"
    }

    val exactYear: Int?
        get() = (this as? Exact)?.year

    val beforeYear: Int?
        get() = (this as? Before)?.year

    companion object {
        /**
         * With currentYear 100 and exactCount 7, this yields All, then Exact 100 down to 94, then
         * Before(93).
         */
        fun buildOptions(currentYear: Int, exactCount: Int = 7): List<DiscoverYear> =
            buildList {
                add(All)
                repeat(exactCount) { offset -> add(Exact(currentYear - offset)) }
                add(Before(currentYear - exactCount))
            }
    }
}

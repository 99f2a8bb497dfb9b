/*
 * Maps the three favorite statuses to integer codes 0 through 2.
 */
package com.obnetor.xfdm.domain.model.detail

enum class FavoriteStatus(val code: Int) {
    PlanToWatch(0),
    Watching(1),
    Watched(2);

    companion object {
        /**
         * A null value or any unmatched code, such as 3, returns null.
         */
        fun fromCode(value: Int?): FavoriteStatus? = entries.find { it.code == value }
    }
}

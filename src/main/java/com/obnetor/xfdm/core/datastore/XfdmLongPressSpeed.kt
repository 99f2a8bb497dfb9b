/*
 * Long-press speeds pair a stored string with a float multiplier; null or unknown values give
 * Default, X2 with speed 2f.
 */
package com.obnetor.xfdm.core.datastore

enum class XfdmLongPressSpeed(
    val storedValue: String,
    val speed: Float,
) {
    X2("2x", 2f),
    X3("3x", 3f),
    ;

    companion object {
        val Default = X2

        fun fromStoredValue(value: String?): XfdmLongPressSpeed =
            entries.firstOrNull { it.storedValue == value } ?: Default
    }
}

/*
 * Update channels keyed by stored strings; null or unrecognised strings map to null.
 */
package com.obnetor.xfdm.core.datastore

enum class XfdmAppUpdateChannel(val storedValue: String) {
    Stable("stable"),
    Beta("beta"),
    ;

    companion object {
        fun fromStoredValue(value: String?): XfdmAppUpdateChannel? = entries.firstOrNull { it.storedValue == value }
    }
}

/*
 * Turns camelCase text into lowercase snake_case, e.g. playCount to play_count.
 */
package com.obnetor.xfdm.data.repository.play

internal object CaseConverter {
    fun toSnakeCase(value: String): String =
        value.replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").lowercase()
}

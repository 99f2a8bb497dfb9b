/*
 * Three chip kinds; their declaration order sets each constant's ordinal.
 */
package com.obnetor.xfdm.feature.discover

enum class DiscoverChipKind {
    Status,
    Year,
    Genre,
}

/*
 * Three display styles for kinds of product issue update.
 */
package com.obnetor.xfdm.feature.profile

internal enum class ProductIssueUpdateKindStyle {
    StatusChange,
    OfficialNote,
    Resolution,
}

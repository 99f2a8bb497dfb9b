/*
 * Four visual tones for showing a product issue status.
 */
package com.obnetor.xfdm.feature.profile

internal enum class ProductIssueStatusTone {
    Neutral,
    Active,
    Done,
    Muted,
}

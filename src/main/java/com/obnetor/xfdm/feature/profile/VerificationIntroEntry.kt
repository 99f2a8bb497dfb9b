/*
 * Describes one intro section: an icon as an Int, a title and its paragraphs.
 */
package com.obnetor.xfdm.feature.profile

internal data class VerificationIntroEntry(
    val icon: Int,
    val title: String,
    val paragraphs: List<String>
)

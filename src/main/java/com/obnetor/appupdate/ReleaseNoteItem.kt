/*
 * Pairs a release-note text with an optional tag.
 */
package com.obnetor.appupdate

data class ReleaseNoteItem(
    val tag: String?,
    val text: String,
)

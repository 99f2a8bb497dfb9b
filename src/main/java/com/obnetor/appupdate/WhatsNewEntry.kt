/*
 * Holds one release-note item: a drawable icon, a title and an optional description.
 */
package com.obnetor.appupdate

import androidx.annotation.DrawableRes

data class WhatsNewEntry(
    @param:DrawableRes
    val icon: Int,
    val title: String,
    val description: String?,
)

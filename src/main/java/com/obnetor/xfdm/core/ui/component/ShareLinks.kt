package com.obnetor.xfdm.core.ui.component

import android.app.Activity
import android.content.Context
import android.content.Intent

/** Shares an anime's link through the system share sheet. */
object ShareLinks {
    private const val LINK_BASE = "https://video.example/"

    /**
     * Opens the share sheet with the item's name and link. Returns false, without opening
     * anything, when no app can take the share.
     */
    fun tryShare(context: Context, comicId: Long, itemName: String?): Boolean {
        val link = LINK_BASE + comicId
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, listOfNotNull(itemName?.takeIf { it.isNotBlank() }, link).joinToString("\n"))
        itemName?.let { send.putExtra(Intent.EXTRA_SUBJECT, it) }
        if (send.resolveActivity(context.packageManager) == null) return false
        val chooser = Intent.createChooser(send, itemName)
        if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
        return true
    }
}

/*
 * Adapts a Context into a string callback that opens each given URL externally.
 */
package com.obnetor.appupdate

import android.content.Context

internal class ExternalUrlOpener(
    private val context: Context
) : (String) -> Unit {
    override fun invoke(url: String) {
        context.openExternalUrl(url)
    }
}

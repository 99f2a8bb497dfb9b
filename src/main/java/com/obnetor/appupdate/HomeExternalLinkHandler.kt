/*
 * A function object that opens each given URL through the context's openExternalUrl.
 */
package com.obnetor.appupdate

import android.content.Context

class HomeExternalLinkHandler(
    private val context: Context
) : (String) -> Unit {
    override fun invoke(url: String) {
        context.openExternalUrl(url)
    }
}

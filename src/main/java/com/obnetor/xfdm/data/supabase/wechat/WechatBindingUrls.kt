/*
 * Checks a configured base URL and builds the bind-code endpoint from it, throwing a Misconfigured
 * WechatBindingRemoteException on bad input. Only https is accepted, or http to a listed local
 * host when allowLocalHttp is set.
 */
package com.obnetor.xfdm.data.supabase.wechat

import com.obnetor.xfdm.domain.model.wechat.WechatBindingFailureReason
import java.net.URI

object WechatBindingUrls {
    private val localHosts = setOf("localhost", "127.0.0.1", "::1", "10.0.2.2", "10.0.3.2")

    fun normalizeBaseUrl(rawBaseUrl: String, allowLocalHttp: Boolean): String {
        val trimmed = rawBaseUrl.trim().trimEnd('/')
        val uri = runCatching { URI(trimmed) }.getOrNull()
            ?: throw WechatBindingRemoteException(WechatBindingFailureReason.Misconfigured)
        val scheme = uri.scheme?.lowercase()
        val host = uri.host?.lowercase()?.removeSurrounding("[", "]")
        val localHttpAllowed = allowLocalHttp && scheme == "http" && host in localHosts
        val validTransport = scheme == "https" || localHttpAllowed
        if (
            host.isNullOrBlank() ||
            !validTransport ||
            uri.userInfo != null ||
            uri.rawQuery != null ||
            uri.rawFragment != null
        ) {
            throw WechatBindingRemoteException(WechatBindingFailureReason.Misconfigured)
        }
        return "$trimmed/api/xfnext/bindcode"
    }
}

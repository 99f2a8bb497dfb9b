/*
 * Invoking it fetches the source's bytes via downloadBody using the held client, possibly null.
 */
package com.obnetor.xfdm.data.repository.user

import okhttp3.OkHttpClient

private class CacheAvatarBytes(
    private val client: OkHttpClient,
    private val source: String,
) {
    suspend operator fun invoke(): ByteArray? =
        downloadBody(client, source)
}

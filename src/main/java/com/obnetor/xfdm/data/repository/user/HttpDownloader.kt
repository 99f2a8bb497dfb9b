/*
 * Downloads a URL's body over OkHttp as a byte array, turning the asynchronous callback into a
 * suspending call that returns null instead of throwing on any failure or rejected body.
 */
package com.obnetor.xfdm.data.repository.user

import java.io.IOException
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

suspend fun downloadBody(client: OkHttpClient, url: String): ByteArray? = downloadBodyBytes(client, url)

suspend fun downloadBodyBytes(client: OkHttpClient, url: String): ByteArray? = suspendCancellableCoroutine { cont ->
    val call = client.newCall(Request.Builder().url(url).get().build())
    // Cancelling the coroutine cancels the HTTP call; the onFailure that follows finds the
    // continuation inactive and does not resume it.
    cont.invokeOnCancellation { call.cancel() }
    call.enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            if (cont.isActive) cont.resume(null)
        }

        override fun onResponse(call: Call, response: Response) {
            val bytes = try {
                response.use {
                    val body = it.body
                    // contentLength() is -1 when the length is unknown, which passes this check,
                    // so the size is checked again after reading.
                    val bytes = if (it.isSuccessful && body != null && body.contentLength() <= MAX_BODY_BYTES) {
                        body.bytes()
                    } else {
                        null
                    }
                    bytes?.takeIf { downloaded -> downloaded.isNotEmpty() && downloaded.size <= MAX_BODY_BYTES }
                }
            } catch (e: IOException) {
                null
            }
            if (cont.isActive) cont.resume(bytes)
        }
    })
}

/**
 * 5 * 1024 * 1024 = 5,242,880 bytes.
 */
private const val MAX_BODY_BYTES = 5 * 1024 * 1024

/*
 * Failed session refresh as an IOException, keeping code, status and retry delay.
 */
package com.obnetor.xfdm.core.network

import java.io.IOException

internal class RefreshHttpException(
    val code: String,
    val status: Int,
    val retryAfterMillis: Long,
) : IOException("Session refresh failed ($status)")

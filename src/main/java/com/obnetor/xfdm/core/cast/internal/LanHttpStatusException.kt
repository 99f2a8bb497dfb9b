/*
 * Carries an HTTP status and body; the message shows only the status.
 */
package com.obnetor.xfdm.core.cast.internal

internal class LanHttpStatusException(
    val status: Int,
    val body: String,
) : IllegalStateException("HTTP $status")

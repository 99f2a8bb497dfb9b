package com.obnetor.appupdate

/**
 * An anime deep link request; the sequence differs per request, so repeated links are delivered.
 */
internal data class NetworkEntryPoint(
    val entryId: Long,
    val sequence: Long,
)

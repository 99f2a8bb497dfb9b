/*
 * Reports that Anime4K Fast cannot run, with the reason named in the message.
 */
package com.obnetor.xfdm.core.media.player

class Anime4kFastIneligibleException(
    val reason: Anime4kFastIneligibleReason
) : IllegalArgumentException("Anime4K Fast is ineligible: ${reason.name}")

/*
 * Gives the content revision string a distinct type of its own.
 */
package com.obnetor.xfdm.core.media.cache

@JvmInline
value class MediaContentRevision(
    val value: String,
)

/*
 * Gives the rendition string a distinct type of its own.
 */
package com.obnetor.xfdm.core.media.cache

@JvmInline
value class MediaRendition(
    val value: String,
)

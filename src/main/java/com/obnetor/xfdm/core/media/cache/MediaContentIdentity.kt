/*
 * Gives the content identity string a distinct type of its own.
 */
package com.obnetor.xfdm.core.media.cache

@JvmInline
value class MediaContentIdentity(
    val value: String,
)

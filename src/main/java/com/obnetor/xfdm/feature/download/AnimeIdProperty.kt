/*
 * Property reference to animeId: get casts the receiver to MediaDownloadGroupUi and returns its
 * Long.
 */
package com.obnetor.xfdm.feature.download

import kotlin.jvm.internal.PropertyReference1Impl

internal object AnimeIdProperty : PropertyReference1Impl(MediaDownloadGroupUi::class.java, "animeId", "getAnimeId()J", 0) {
	override fun get(receiver: Any?): Any? = (receiver as MediaDownloadGroupUi).animeId
}

/*
 * Declares a suspending lookup that loads offline anime artwork by row id.
 */
package com.obnetor.xfdm.data.local.download;

import kotlin.coroutines.Continuation;

public interface OfflineDownloadRowLoader {
    Object loadByRowId(long rowId, Continuation<? super OfflineAnimeArtwork> continuation);
}

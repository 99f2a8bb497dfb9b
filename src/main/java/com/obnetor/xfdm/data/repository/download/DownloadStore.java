/*
 * Suspend-style contract covering four operations: loading an AnimeDetailPayload by cloud id,
 * loading external danmaku, removing a like and fetching artwork into a File.
 */
package com.obnetor.xfdm.data.repository.download;

import java.io.File;

import anime.detail.AnimeDetailPayload;

import kotlin.coroutines.Continuation;

public interface DownloadStore {
    Object loadDetail(long cloudId, Continuation<? super AnimeDetailPayload> continuation);

    /**
     * Takes both episode ids together and resumes with a MappingResult.
     */
    Object loadExternalDanmaku(long dandanEpisodeId, long cloudEpisodeId, Continuation<? super MappingResult> continuation);

    /**
     * Is keyed by one episode id and resumes with a list of DanmakuRow rather than a flag.
     */
    Object removeLike(long dandanEpisodeId, Continuation<? super java.util.List<app.brasanex.DanmakuRow>> continuation);

    /**
     * Takes a source url and a destination File, and resumes with a boxed Long.
     */
    Object downloadArtwork(String url, File destination, Continuation<? super Long> continuation);
}

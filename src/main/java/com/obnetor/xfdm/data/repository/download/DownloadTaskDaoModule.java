package com.obnetor.xfdm.data.repository.download;

import dagger.internal.e;

import com.obnetor.xfdm.domain.repository.MediaDownloadRepository;

import com.obnetor.xfdm.domain.usecase.download.DanmakuRepository;

public abstract class DownloadTaskDaoModule implements e {
    /**
     * Uses the same repository as the other download providers, and nothing is cached between calls.
     */
    public static DanmakuRepository provideDanmakuRepository(MediaDownloadRepository mediaDownloadRepository) {
        return (DanmakuRepository) dagger.internal.d.d(DownloadTaskFactory.Companion.createDanmakuRepository(mediaDownloadRepository));
    }
}

package com.obnetor.xfdm.data.repository.download;

import dagger.internal.e;

import com.obnetor.xfdm.domain.repository.MediaDownloadRepository;

import com.obnetor.xfdm.domain.usecase.download.DownloadVerifier;

public abstract class DownloadVerifierModule implements e {
    /**
     * Keeps no state or cache; each call delegates with the supplied MediaDownloadRepository.
     */
    public static DownloadVerifier provideDownloadVerifier(MediaDownloadRepository mediaDownloadRepository) {
        return (DownloadVerifier) dagger.internal.d.d(DownloadTaskFactory.Companion.createVerifier(mediaDownloadRepository));
    }
}

package com.obnetor.xfdm.domain.usecase.download

import com.obnetor.xfdm.domain.repository.MediaDownloadRepository

/**
 * Holds the download repository for the download task factory; it has no calls of its own.
 */
class RemoteDownloadSource(private val repository: MediaDownloadRepository)

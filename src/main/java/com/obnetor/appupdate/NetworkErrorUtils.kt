/*
 * Classifies failures for retry and locates cached artwork files on disk.
 */
package com.obnetor.appupdate

import coil3.network.HttpException
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

// 网络请求异常与离线缓存文件的工具集合

private val retryableStatusCodes =
    setOf(408, 429, 502, 503, 504, 520, 522, 523, 525)

/**
 * HTTP errors are transient only for the listed status codes, any other IOException counts except
 * a missing file, and non-I/O errors never do.
 */
internal fun Throwable.isTransient(): Boolean = when (this) {
    is HttpException -> response.code in retryableStatusCodes
    // FileNotFoundException extends IOException but is not treated as transient
    is FileNotFoundException -> false
    is IOException -> true
    else -> false
}

/** 返回离线封面图文件（若存在），否则返回 null */
internal fun offlineArtworkFile(filesDir: File, assetHash: String): File? =
    File(filesDir, "offline_artwork_v1/$assetHash").takeIf { it.isFile }

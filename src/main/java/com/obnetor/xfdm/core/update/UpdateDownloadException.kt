package com.obnetor.xfdm.core.update

/** Recoverable transport failure; callers may retry the same immutable descriptor. */
public class UpdateDownloadException(message: String, cause: Throwable? = null) :
    Exception(message, cause)

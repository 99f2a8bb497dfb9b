/*
 * A DownloadEnqueuer that enqueues nothing and hands back the authorization it was given.
 */
package com.obnetor.xfdm.data.repository.download

import javax.inject.Inject

class NoOpAcquisitionAuthorizationResolver @Inject constructor() : DownloadEnqueuer {
    /**
     * Returns the authorization unchanged and ignores immediate.
     */
    override suspend fun enqueue(authorization: MediaAcquisitionAuthorization, immediate: Boolean): MediaAcquisitionAuthorization = authorization
}

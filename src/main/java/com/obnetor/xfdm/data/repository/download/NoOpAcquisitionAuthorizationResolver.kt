package com.obnetor.xfdm.data.repository.download

import javax.inject.Inject

class NoOpAcquisitionAuthorizationResolver @Inject constructor() : MediaAcquisitionAuthorizationResolver {
    /**
     * Returns the authorization unchanged and ignores forceRefresh.
     */
    override suspend fun resolve(authorization: MediaAcquisitionAuthorization, forceRefresh: Boolean): MediaAcquisitionAuthorization = authorization
}

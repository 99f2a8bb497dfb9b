/*
 * Emits a revision stream into a flow builder: a single 0 without a profile, otherwise the cache's
 * observation for that profile's id.
 */
package com.obnetor.xfdm.data.repository.profile

import app.session.UserProfile
import com.obnetor.xfdm.data.local.profile.ProfileDao
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

suspend fun FlowCollector<Long>.observePlayProgressRevisionTransform(cache: ProfileDao, revision: UserProfile?): Unit {
    // Without a profile the revision stays at 0
    if (revision == null) {
        emitAll(flowOf(0L))
        return
    }

    // emitAll suspends this collector until the cache flow completes, forwarding every value it
    // emits.
    emitAll(cache.observeProfile(revision.id.toString()))
}

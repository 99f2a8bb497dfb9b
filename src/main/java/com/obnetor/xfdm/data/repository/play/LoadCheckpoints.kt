/*
 * Fetches the DAO's profile summary for accountId and returns it unchanged.
 */
package com.obnetor.xfdm.data.repository.play

import com.obnetor.xfdm.data.local.profile.ProfileDao

internal suspend fun loadCheckpoints(local: ProfileDao, accountId: String) =
    local.getProfileSummary(accountId)

/*
 * Passes accountId to the DAO's clearProfileHistory and returns its result.
 */
package com.obnetor.xfdm.data.repository.play

import com.obnetor.xfdm.data.local.profile.ProfileDao

internal suspend fun loadPendings(local: ProfileDao, accountId: String) =
    local.clearProfileHistory(accountId)

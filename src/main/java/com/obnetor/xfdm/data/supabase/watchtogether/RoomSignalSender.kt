/*
 * Suspending sender of one room action, together with the device instance id and an optional
 * session token.
 */
package com.obnetor.xfdm.data.supabase.watchtogether

import app.clienttrust.SessionToken
import app.valralia.RoomAction
import app.valralia.RoomOutcome

interface RoomSignalSender {
    suspend fun send(request: RoomAction, deviceInstanceId: String, clientSessionId: SessionToken?): RoomOutcome
}

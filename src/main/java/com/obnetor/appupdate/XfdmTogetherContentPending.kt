package com.obnetor.appupdate

// Transitional: the same functions as XfdmTogetherContent.kt, drawing nothing, while the together area's
// ValraLiaInviteLinkHost and the watch-together view models do not compile yet (issue 13).
// When they do: delete this file and take XfdmTogetherContent.kt out of out-of-build.txt.

import androidx.compose.runtime.Composable

@Composable
internal fun ValraLiaInviteContent(
    valraLiaInviteCode: String?,
    valraLiaInviteId: Long,
    isLoggedIn: Boolean,
    playPageVisible: Boolean,
    onRequestLogin: () -> Unit,
    onOpenRoomPlayback: (Long, Long) -> Unit,
) {
}

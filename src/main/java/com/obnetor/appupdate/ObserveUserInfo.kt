/*
 * Collects the current user session and tells the analytics reporter about each change: a null
 * user flushes it, a present user is tracked by id.
 */
package com.obnetor.appupdate

/** Observes the signed-in user so analytics can be bound to (un)identification. */
internal suspend fun MainActivity.observeUserInfo() {
    observeCurrentUserUseCase.observeSession()
        .collect { userInfo ->
            if (userInfo == null) {
                analyticsReporter.flush()
            } else {
                analyticsReporter.trackEvent(
                    userId = userInfo.id.toString(),
                    properties = buildMap {
                        // Blank usernames are omitted from the properties map.
                        userInfo.username.takeIf(String::isNotBlank)?.let { put("username", it) }
                        userInfo.displayName?.takeIf(String::isNotBlank)?.let { put("name", it) }
                    },
                )
            }
        }
}

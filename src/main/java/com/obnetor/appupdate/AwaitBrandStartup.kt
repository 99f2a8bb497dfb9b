package com.obnetor.appupdate

/** Waits for the brand startup session to complete. */
internal suspend fun MainActivity.awaitBrandStartup() {
    // The caller stays suspended until the session reports completion.
    brandStartupSession.awaitCompletion()
}

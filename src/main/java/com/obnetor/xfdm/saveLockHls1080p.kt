package com.obnetor.xfdm

private suspend fun MainActivity.saveLockHls1080p(enabled: Boolean) {
    // Errors, cancellation included, are discarded, so this call never throws.
    runCatching {
        userPreferencesRepository.setPlayerLockHls1080p(enabled)
    }
}

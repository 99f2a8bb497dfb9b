package com.obnetor.xfdm

private suspend fun MainActivity.saveDoubleTapSideSeek(enabled: Boolean) {
    // Errors, cancellation included, are discarded, so this call never throws.
    runCatching {
        userPreferencesRepository.setPlayerDoubleTapSideSeek(enabled)
    }
}

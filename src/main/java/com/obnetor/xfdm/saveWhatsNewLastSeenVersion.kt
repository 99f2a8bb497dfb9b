package com.obnetor.xfdm

private suspend fun MainActivity.saveWhatsNewLastSeenVersion(currentVersionName: String) {
    // Errors, cancellation included, are discarded, so this call never throws.
    runCatching {
        userPreferencesRepository.setWhatsNewLastSeenVersion(currentVersionName)
    }
}

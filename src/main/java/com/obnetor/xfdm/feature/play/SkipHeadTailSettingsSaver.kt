/*
 * Persists the current UI state, converted by toDataStoreState, as player settings.
 */
package com.obnetor.xfdm.feature.play

private class SkipHeadTailSettingsSaver(
    private val viewModel: PlayViewModel
) {
    suspend fun saveSettings() {
viewModel.playerPreferences.setPlayerSettings(
viewModel.mutableUiState.value.toDataStoreState()
)
}
}

/*
 * Holds the badge screen's view state, which starts as loading, with no snapshot and no messages.
 */
package com.obnetor.xfdm.feature.profile

import app.badge.model.MyBadgesSnapshot

data class MyBadgesUiState(
    val isLoading: Boolean = true,
    val isSaving: Boolean = false,
    val snapshot: MyBadgesSnapshot? = null,
    val errorMessage: String? = null,
    val infoMessage: String? = null,
)

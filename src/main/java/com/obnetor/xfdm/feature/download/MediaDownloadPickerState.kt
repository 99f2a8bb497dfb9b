/*
 * Immutable picker state; its defaults give loading content, no submission, no message and request
 * ID zero.
 */
package com.obnetor.xfdm.feature.download

data class MediaDownloadPickerState(
    val content: PickerUiState = PickerUiState.LoadingState,
    val submitting: Boolean = false,
    val inlineMessage: String? = null,
    val completedRequestId: Long = 0L,
    val cellularPromptVisible: Boolean = false,
)

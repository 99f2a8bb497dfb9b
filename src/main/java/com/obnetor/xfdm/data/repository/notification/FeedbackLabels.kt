package com.obnetor.xfdm.data.repository.notification

/** The shared notification feed's state in NotificationRepositoryImpl: nothing yet, a loaded list, or the failure that ended it. */
internal sealed interface FeedbackLabels<out T> {
    data object Empty : FeedbackLabels<Nothing>

    data class Loaded<T>(val items: T) : FeedbackLabels<T>

    data class Failed(val error: Throwable) : FeedbackLabels<Nothing>
}

package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/** Stand-ins the play page draws while its real content is still on the way. */
internal object FeedbackLabels {
    /** The info pane of the enter shell before the play page is shown: an empty surface. */
    @Composable
    fun PlayPlaceholder() {
        Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface).testTag("play-info-placeholder"))
    }
}

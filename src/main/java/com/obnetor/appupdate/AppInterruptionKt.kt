/*
 * Decides what the app root draws for the current interruption, and classifies each update UI mode
 * as active or blocking. When privacy consent is the interruption, only the privacy surface is
 * composed. Otherwise the regular content is composed first and the matching surface is drawn on
 * top of it in a full-size Box. The brand startup surface also locks the content underneath it.
 */
package com.obnetor.appupdate

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.semantics.clearAndSetSemantics

@Composable
fun XfdmAppInterruptionHost(
    interruption: AppInterruption?,
    privacySurface: @Composable () -> Unit,
    appUpdateSurface: @Composable () -> Unit,
    whatsNewSurface: @Composable () -> Unit,
    homeAnnouncementSurface: @Composable () -> Unit,
    notificationPermissionEffect: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    brandStartupSurface: @Composable () -> Unit = {},
    content: @Composable () -> Unit,
) {
    // Returning here means the content and every other surface stay out of composition until
    // consent is no longer the interruption.
    if (interruption == AppInterruption.PrivacyConsent) {
        privacySurface()
        return
    }

    // Box draws later children above earlier ones, so the surface chosen below overlays the
    // content instead of replacing it.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        val lockBackground = interruption == AppInterruption.BrandStartup
        Box(
            // While the brand startup surface is shown, the content is hidden from
            // accessibility and every key except Back is consumed before it reaches it.
            modifier = if (lockBackground) {
                Modifier
                    .clearAndSetSemantics { }
                    .onPreviewKeyEvent { event -> event.key != Key.Back }
            } else {
                Modifier
            },
        ) {
            content()
        }

        when (interruption) {
            AppInterruption.BrandStartup -> brandStartupSurface()
            AppInterruption.AppUpdate -> appUpdateSurface()
            AppInterruption.WhatsNew -> whatsNewSurface()
            AppInterruption.HomeAnnouncement -> homeAnnouncementSurface()
            AppInterruption.NotificationPermission -> notificationPermissionEffect()
            // PrivacyConsent cannot reach this point because of the early return above. It is
            // listed only so the when covers every case.
            AppInterruption.PrivacyConsent,
            null,
                -> Unit
        }
    }
}

/**
 * Only Idle and Checking count as inactive. Because of the else branch, every other mode is
 * active, including UpToDate and ServiceUnavailable, and so is any mode added later.
 */
val AppUpdateUiMode.isUpdateUiActive: Boolean
    get() = when (this) {
        AppUpdateUiMode.Idle,
        AppUpdateUiMode.Checking,
            -> false

        else -> true
    }

/**
 * There is no else branch, so this when must list every mode. Adding a mode will not compile until
 * it is placed in one of the two groups.
 */
val AppUpdateUiMode.isUpdateUiBlocking: Boolean
    get() = when (this) {
        AppUpdateUiMode.Required,
        AppUpdateUiMode.Blocked,
        AppUpdateUiMode.Integrity,
        AppUpdateUiMode.Downloading,
        AppUpdateUiMode.Verifying,
        AppUpdateUiMode.AwaitingPermission,
        AppUpdateUiMode.AwaitingConfirmation,
        AppUpdateUiMode.Installing,
        AppUpdateUiMode.Failed,
            -> true

        AppUpdateUiMode.Idle,
        AppUpdateUiMode.Checking,
        AppUpdateUiMode.UpToDate,
        AppUpdateUiMode.Optional,
        AppUpdateUiMode.ServiceUnavailable,
            -> false
    }

/*
 * Requests the notification permission when first composed, reports the outcome through
 * onResolved, and renders content whatever the result. On Android 13 and above, it checks the
 * current grant and launches the system request only when the permission is missing. The
 * launcher's result then reaches onResolved. Older versions report true at once.
 */
package com.obnetor.appupdate

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

@Composable
internal fun XfdmNotificationPermissionGate(
    onResolved: (Boolean) -> Unit = {},
    content: @Composable () -> Unit
) {
    val context = LocalContext.current
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted -> onResolved(granted) }
    )

    // Keyed on Unit, so the check runs once each time this enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (granted) {
                onResolved(true)
            } else {
                launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        } else {
            onResolved(true)
        }
    }

    content()
}

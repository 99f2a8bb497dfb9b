/*
 * Draws a full-width tinted card holding a hint text and a button. A click builds an intent for
 * this package's system notification settings and starts it from the composition's context.
 */
package com.obnetor.xfdm.core.ui.component

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import theme.AppTheme
import theme.SpacingTokens

/**
 * Shown on the notifications page while system notifications are off for the app; the button opens
 * the app's notification settings.
 */
@Composable
fun notificationBlockedBanner(modifier: Modifier = Modifier) {
    // Captured by the click handler, which uses it for the package name and to start the settings
    // screen.
    val context = LocalContext.current
    val colors = AppTheme.extendedColors
    // The padding is in the modifier handed to Surface, so it lies outside the tinted background.
    // The card is inset from the page edges by pagePadding and by small above and below.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = SpacingTokens.pagePadding, vertical = SpacingTokens.small)
            .testTag("notification-blocked-banner"),
        shape = MaterialTheme.shapes.medium,
        color = colors.brandSubtle,
    ) {
        Row(
            modifier = Modifier.padding(SpacingTokens.medium),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(SpacingTokens.small),
        ) {
            // Weight 1 gives the text the width left after the button is measured. Long text wraps
            // instead of squeezing the button.
            Text(
                text = "系统通知已关闭，开启后才能及时收到回复和反馈进展",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
                color = colors.text2,
            )
            // NEW_TASK lets the intent start from a context that is not an Activity. runCatching
            // swallows a failure to start, such as no app handling the settings action, and the
            // click then does nothing.
            XfdmButton(
                text = "去开启",
                onClick = {
                    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    runCatching { context.startActivity(intent) }
                },
            )
        }
    }
}

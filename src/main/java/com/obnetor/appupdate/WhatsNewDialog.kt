/*
 * Shows a release-notes panel: WhatsNewDialog wraps XfdmMascotPanel with fixed title and button
 * labels, puts the version name in the secondary text, and renders one WhatsNewEntryRow per entry
 * in list order.
 */
package com.obnetor.appupdate

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.XfdmMascotPanel
import theme.AppTheme
import theme.SpacingTokens

@Composable
fun WhatsNewDialog(
    versionName: String,
    entries: List<WhatsNewEntry>,
    onDismiss: () -> Unit,
) {
    // Both confirm and dismiss-request call onDismiss, so the caller gets one callback whichever
    // way the panel closes; an empty entries list leaves the body empty.
    XfdmMascotPanel(
        mascotRes = R.drawable.img_whats_new_mascot,
        title = "看看新内容",
        confirmText = "知道啦",
        onConfirm = onDismiss,
        onDismissRequest = onDismiss,
        secondaryText = "已更新到 $versionName",
        bodyContent = {
            entries.forEach { entry ->
                WhatsNewEntryRow(entry = entry)
            }
        },
    )
}

@Composable
private fun WhatsNewEntryRow(entry: WhatsNewEntry) {
    val appColors = AppTheme.colors

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.gap),
        verticalAlignment = Alignment.Top,
    ) {
        // The icon is decorative, so its null contentDescription keeps accessibility services from
        // announcing it; the 2dp top padding nudges the 20dp icon down toward the first text line
        // under top alignment.
        Icon(
            painter = painterResource(entry.icon),
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
            modifier = Modifier
                .padding(top = 2.dp)
                .size(20.dp),
        )
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = entry.title,
                color = appColors.textPrimary,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
            )
            // When description is null, only the title is drawn, so the row shrinks to a single
            // text line.
            entry.description?.let { description ->
                Text(
                    text = description,
                    color = appColors.text2,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

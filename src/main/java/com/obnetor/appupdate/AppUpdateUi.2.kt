package com.obnetor.appupdate

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.XfdmButton
import com.obnetor.xfdm.core.ui.component.XfdmButtonDefaults
import com.obnetor.xfdm.core.ui.component.XfdmButtonSize
import com.obnetor.xfdm.core.ui.component.debouncedClickableNoIndication
import theme.AppTheme
import theme.SpacingTokens



@Composable
private fun PrimaryUpdateButton(text: String, onClick: () -> Unit) {

    XfdmButton(
        text = text,
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        size = XfdmButtonSize.Large,
        colors = XfdmButtonDefaults.primary(),
    )
}


@Composable
private fun ReleaseNotes(notes: String, modifier: Modifier = Modifier) {
    // Re-parse only when the notes string changes, not on every recomposition.
    val items = remember(notes) { notes.parseReleaseNotes() }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "本次更新内容",

            style = MaterialTheme.typography.titleSmall,
            color = AppTheme.colors.textPrimary,
            fontWeight = FontWeight.SemiBold,
        )
        // With no parsed items, show a placeholder line under the heading so the section is never
        // just a bare title.
        if (items.isEmpty()) {
            Text(
                text = "此版本暂未提供更新说明。",
                style = MaterialTheme.typography.bodyMedium,
                color = AppTheme.colors.text3,
            )
        }
        items.forEach { item ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                if (item.tag != null) {
                    // Modifier order matters here. The top padding comes before clip and
                    // background, so it shifts the chip down without being filled. The last
                    // padding comes after the border, so it spaces the label inside the outline.
                    Text(
                        text = item.tag,
                        modifier = Modifier

                            .padding(top = SpacingTokens.xxs)
                            .clip(MaterialTheme.shapes.extraSmall)
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .border(
                                width = 0.7.dp,
                                color = AppTheme.colors.stroke,
                                shape = MaterialTheme.shapes.extraSmall,
                            )

                            .padding(horizontal = 6.dp, vertical = 1.dp),

                        style = MaterialTheme.typography.labelSmall,
                        color = AppTheme.colors.text2,
                        fontWeight = FontWeight.SemiBold,
                    )
                } else {
                    // Items without a tag get a small dot instead. Its 8.dp top offset, together
                    // with Alignment.Top, keeps it level with the first line of wrapped text.
                    Box(
                        modifier = Modifier

                            .padding(top = 8.dp)
                            .size(4.dp)
                            .clip(CircleShape)
                            .background(AppTheme.colors.text4),
                    )
                }
                // weight(1f) gives the text the remaining width so long lines wrap beside the
                // marker instead of pushing the row wider.
                Text(
                    text = item.text,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                    color = AppTheme.colors.textSub,
                )
            }
        }
    }
}


@Composable
internal fun TextAction(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The box is not a real button, so the Button role is set for accessibility. The 44.dp minimum
    // keeps the touch area usable.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .clip(MaterialTheme.shapes.medium)
            .debouncedClickableNoIndication(onClick = onClick)
            .semantics { role = Role.Button },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.bodyMedium,
            color = AppTheme.colors.text3,
        )
    }
}

package com.obnetor.xfdm.feature.play

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import icons.AppIcons
import theme.AppTheme

// Round cast toggle: a highlighted inner circle while casting, a transparent one otherwise.
@Composable
internal fun CastTarget(
    casting: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val palette = AppTheme.feedbackPalette
    val containerColor = if (casting) MaterialTheme.colorScheme.primary.copy(alpha = 0.9f) else Color.Transparent
    val iconTint = if (casting) {
        MaterialTheme.colorScheme.onPrimary
    } else {
        palette.neutralContent()
    }
    // The label changes with state, so the spoken name alone tells whether casting is on.
    val label = if (casting) "投屏已开启" else "投屏"
    // The outer 48dp circle is the touch area, clipped before clickable so the press ripple stays
    // round; the visible circle is only 30dp.
    Box(
        modifier = modifier
            .size(48.dp)
            .clip(CircleShape)
            .semantics {
                applyButtonSemantics(label, this)
            }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(containerColor),
            contentAlignment = Alignment.Center
        ) {
            // No content description here; the outer box already carries the label, so the icon
            // adds no second spoken name.
            Icon(
                painter = painterResource(AppIcons.castIcon),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = iconTint
            )
        }
    }
}

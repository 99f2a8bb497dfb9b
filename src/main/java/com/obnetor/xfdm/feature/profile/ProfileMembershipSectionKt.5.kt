package com.obnetor.xfdm.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.dp
import icons.AppIcons

// Marks a feature card as a toggle button whose state follows the selection.
private fun SemanticsPropertyReceiver.applyToggleButtonSemantics(selected: Boolean) {
    role = Role.Button
    // Off is reported explicitly, so an unselected card still reads as a toggle.
    toggleableState = if (selected) ToggleableState.On else ToggleableState.Off
}

// Round check badge pinned to the corner of a selected feature card.
@Composable
private fun AnimatedSelectedBadge(
    containerColor: Color,
    iconColor: Color,
) {
    // Offset shifts the drawn badge 6dp right and 6dp up past the corner without changing its
    // layout size. The clip must come before the background so the fill is circular.
    Box(
        modifier = Modifier
            .offset(x = 6.dp, y = (-6).dp)
            .size(24.dp)
            .clip(CircleShape)
            .background(containerColor),
        contentAlignment = Alignment.Center
    ) {
        // The 13dp icon is centred in the 24dp circle, leaving 5.5dp on each side.
        Icon(
            painter = painterResource(AppIcons.IconResources.selectedIcon()),
            contentDescription = "\u5df2\u9009\u62e9",
            modifier = Modifier.size(13.dp),
            tint = iconColor
        )
    }
}

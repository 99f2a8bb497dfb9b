package com.obnetor.xfdm.feature.profile

import dravovex.OperationalAdMaterial
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obnetor.xfdm.core.ui.component.ButtonDefaults2
import com.obnetor.xfdm.core.ui.component.XfdmButton
import com.obnetor.xfdm.core.ui.component.XfdmButtonSize
import icons.AppIcons
import theme.AppTheme
import theme.SpacingTokens

@Composable
internal fun ProfileLoggedOutBody(
    onLoginClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onDownloadsClick: () -> Unit,
    adMaterial: OperationalAdMaterial?,
    onAdClick: (String) -> Unit
) {
    val extended = AppTheme.extendedColors
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = SpacingTokens.top, bottom = SpacingTokens.bottom),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Clip comes before background so the fill is circular. The border takes its own
            // CircleShape, so it traces the same 72dp circle around the 34dp icon.
            Box(
                modifier = Modifier.size(72.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceVariant).border(1.3.dp, extended.stroke, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // The null description keeps screen readers from announcing the icon, since the
                // headline text below carries the meaning.
                Icon(painter = painterResource(AppIcons.profileHero()), contentDescription = null, modifier = Modifier.size(34.dp), tint = extended.text4)
            }
            Text(
                "登录后解锁更多",
                modifier = Modifier.padding(top = SpacingTokens.top),
                color = extended.textPrimary,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                "同步追番进度、云端收藏与观看记录",
                modifier = Modifier.padding(top = SpacingTokens.bodyTop),
                color = extended.text3,
                style = MaterialTheme.typography.bodyMedium
            )
            // fillMaxWidth makes the button span the full width even though the column centres its
            // children.
            XfdmButton("登录 / 注册", onLoginClick, modifier = Modifier.fillMaxWidth().padding(top = SpacingTokens.footerTop), size = XfdmButtonSize.Large, variant = ButtonDefaults2.primary())
        }
        // The banner is left out entirely when there is no ad material. No placeholder or spacing
        // is kept, so the action card moves up.
        if (adMaterial != null) {
            ProfileAdBanner(
                adMaterial = adMaterial,
                onClick = { dispatchAdClick(onAdClick, adMaterial) },
                modifier = Modifier.padding(top = SpacingTokens.top).testTag("profile-ad-banner")
            )
        }
        Surface(
            modifier = Modifier.fillMaxWidth().padding(top = SpacingTokens.footerTop),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, extended.stroke)
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                profileActionRow("设置", AppIcons.settingsIcon(), true, onSettingsClick)
                // The divider sits only between the two rows, not above or below them.
                HorizontalDivider(color = extended.strokeSub)
                profileActionRow("下载管理", AppIcons.downloadsIcon(), true, onDownloadsClick)
            }
        }
    }
}

/**
 * Every flag made here starts as false.
 */
private fun createBooleanState(): MutableState<Boolean> =
    mutableStateOf(false)

private fun readBooleanState(state: MutableState<Boolean>): Boolean =
    state.value

private fun setBooleanState(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun resetStringState(state: MutableState<String?>) {
    // Reset means null, not an empty string, so callers can tell "never set" from a blank value.
    setStringState(state, null)
}

private fun updateStateFromProfile(
    orders: ProfileOrders,
    previousOrderUpdatedAt: MutableState<String?>
) {
    // Overwrites any earlier value with the detail order's current updatedAt.
    setStringState(previousOrderUpdatedAt, orders.detailOrder.updatedAt)
}

private fun dispatchAdClick(onAdClick: (String) -> Unit, adMaterial: OperationalAdMaterial) {
    onAdClick(adMaterial.clickUrl)
}

package com.obnetor.xfdm.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obnetor.xfdm.domain.model.payment.PayMethod
import icons.AppIcons
import theme.AppColors
import theme.AppTheme
import theme.SpacingTokens

/**
 * This only forwards method to onSelect, with no checks.
 */
fun selectPayMethod(
    onSelect: (PayMethod) -> Unit,
    method: PayMethod,
) {
    onSelect(method)
}

@Composable
fun MembershipCoreBenefitCard(isVip: Boolean) {
    val ext = AppTheme.extendedColors
    val shape = MaterialTheme.shapes.large
    // Both states show the same benefit; only VIP adds the second clause after the separator.
    val title = if (isVip) "全站免广告 · 永久生效" else "全站免广告"

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(SpacingTokens.paddingAll()),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Box(
            modifier = Modifier
                .size(52.dp)
                .clip(shape)
                .background(ext.brandSubtle),
            contentAlignment = Alignment.Center
        ) {
            // The icon is decorative; the title text carries the meaning, so contentDescription
            // stays null.
            Icon(
                painter = painterResource(AppIcons.IconResources.adFreeIcon()),
                contentDescription = null,
                modifier = Modifier.size(25.dp),
                tint = if (AppTheme.isDarkTheme) MaterialTheme.colorScheme.primary else AppColors.fallbackTint()
            )
        }
        // weight(1f) gives the text column all width left after the 52dp badge and the 14dp gap,
        // so long lines wrap instead of pushing the row wider.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(title, color = ext.textPrimary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
            Text(
                "开屏 · 贴片 · 暂停 · 信息流，一个都不剩",
                modifier = Modifier.padding(top = SpacingTokens.paddingTop()),
                color = ext.text2,
                lineHeight = 20.sp,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

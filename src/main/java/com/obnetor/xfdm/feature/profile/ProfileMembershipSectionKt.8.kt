package com.obnetor.xfdm.feature.profile

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.profile.ProfileMembershipPlan
import icons.AppIcons
import theme.AppTheme
import theme.ExtendedColors
import theme.SpacingTokens
import java.time.Instant

// A plan card is announced as a button whose toggle state follows its selection.
fun SemanticsPropertyReceiver.planCardSemantics(selected: Boolean) {
    role = Role.Button
    toggleableState = if (selected) ToggleableState.On else ToggleableState.Off
}

// Check-mark badge shown in the corner of the selected plan card.
@Composable
fun AnimatedVisibilityScope.SelectedPlanBadge(
    badgeColor: Color,
    colors: ExtendedColors,
) {
    Box(
        modifier = Modifier
            .padding(top = SpacingTokens.gap())
            .size(22.dp)
            .clip(RoundedCornerShape(topEnd = 16.dp, bottomStart = 12.dp))
            .background(badgeColor),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(AppIcons.selectedCheck()),
            contentDescription = "已选择",
            modifier = Modifier.size(11.dp),
            tint = colors.onAccent,
        )
    }
}

// Lays the plans out in rows of three; short rows are padded with empty weighted spacers.
@Composable
fun MembershipPlanGrid(
    plans: List<ProfileMembershipPlan>,
    confirmedAt: Instant,
    selectedPlanId: String,
    onPlanClick: (String) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(SpacingTokens.gap()),
    ) {
        // An empty plan list yields no rows and an empty column.
        plans.chunked(3).forEach { rowPlans ->
            Row(
                modifier = Modifier
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowPlans.forEach { plan ->
                    MembershipPlanCard(
                        plan = plan,
                        instant = confirmedAt,
                        selected = plan.id == selectedPlanId,
                        onClick = remember(onPlanClick, plan) { { onPlanClick(plan.id) } },
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                    )
                }
                // Pads a short last row with empty weighted spacers so its cards stay one third
                // wide like full rows. For example, 7 plans give rows of 3, 3 and 1, and the last
                // row gets 2 spacers. Full rows repeat zero times.
                repeat(3 - rowPlans.size) {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
fun MembershipPromotionNotice(
    endsAt: Instant?,
    referenceTime: Instant,
) {
    // One highlight colour is shared by the icon and the countdown so the two match.
    val promoColor = rememberHighlightColor()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.large)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(
                horizontal = SpacingTokens.horizontal(),
                vertical = SpacingTokens.vertical(),
            ),
        horizontalArrangement = Arrangement.spacedBy(SpacingTokens.gap()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(AppIcons.promoIcon()),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = promoColor,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "限时优惠进行中",
                color = AppTheme.colors.textPrimary,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                modifier = Modifier.padding(
                    top = SpacingTokens.top(),
                ),
                text = "活动价以页面标价为准",
                color = AppTheme.colors.text2,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // The countdown column is drawn only when an end time exists. Without one, the notice
        // shows just the icon and the two text lines.
        endsAt?.let { safeEndsAt ->
            Column(
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    text = "距结束",
                    color = AppTheme.colors.text2,
                    style = MaterialTheme.typography.labelSmall,
                )
                Text(
                    text = formatCountdown(safeEndsAt, referenceTime),
                    modifier = Modifier.padding(
                        top = SpacingTokens.top(),
                    ),
                    color = promoColor,
                    style = MaterialTheme.typography.titleSmall,
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
        }
    }
}

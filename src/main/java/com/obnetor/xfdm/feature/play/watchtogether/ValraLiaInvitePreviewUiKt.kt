/*
 * Draws the watch-together invite dialog as a ticket: a tinted header with the host name and
 * either an anime card or an invite-code card, a dashed perforation line, and a footer with room
 * stats and buttons, while a row of round seats overlaps the ticket's top edge.
 * ValraLiaInviteTicketDialog checks the state and shows the room-full ticket for a RoomFull
 * rejection or the regular invite ticket otherwise. The regular ticket takes its card and loading
 * flag from the state, builds a seat list with ticketSeats, and hands it to InviteSeatRow, which
 * gives friend seats the member avatars in order. Shared size constants line up the header height,
 * the perforation and the shape's notch, and set how far the seat row rises above the ticket. Both
 * tickets compute the remaining invite time with expiryText against a `now` supplied by the
 * caller.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obnetor.xfdm.core.ui.R
import com.obnetor.xfdm.core.ui.component.XfdmCoverImage
import com.obnetor.xfdm.core.ui.component.XfdmCustomDialog
import com.obnetor.xfdm.core.ui.component.XfdmPrimaryButton
import com.obnetor.xfdm.core.ui.component.XfdmSecondaryButton
import com.obnetor.xfdm.core.ui.component.XfdmUserAvatar
import com.obnetor.xfdm.domain.model.watchtogether.ValraLiaTransport
import com.obnetor.xfdm.domain.model.watchtogether.WatchTogetherError
import com.obnetor.xfdm.feature.play.watchtogether.WatchInvitePreviewState.LoadingState
import com.obnetor.xfdm.feature.play.watchtogether.WatchInvitePreviewState.ReadyState
import com.obnetor.xfdm.feature.play.watchtogether.WatchInvitePreviewState.RejectedState
import java.time.Duration
import java.time.Instant
import theme.AppShapes2
import theme.AppTheme

/**
 * Header height of both tickets, and with the perforation it fixes the notch centre: 196dp + 24dp
 * / 2 = 208dp, which is the y of the dashed line drawn in the middle of the perforation strip
 * placed right under the header.
 */
val TicketHeaderHeight: Dp = 196.dp
/**
 * Height of the perforation strip. Half of it is added to the header height to place the notch
 * centre passed to RoundedRectCutoutShape.
 */
private val PerforationHeight: Dp = 24.dp
/**
 * Radius of the side notches and the outer corner radius. Both tickets pass these same values to
 * RoundedRectCutoutShape.
 */
private val NotchRadius: Dp = 11.dp
private val CornerRadius: Dp = 16.dp
/**
 * The outer Box pads its top by this amount and the seat row is offset up by the same amount. The
 * 64dp row therefore sits 32dp above the ticket's top edge and 32dp over it, and the padding
 * reserves space for the part that sticks out.
 */
val OverlapOffset: Dp = 32.dp

@Composable
private fun InviteAnimeCard(card: WatchInvitePreviewCard) {
    val extendedColors = AppTheme.extendedColors
    // A null title falls back to fixed text. The title colour below checks card.animeTitle itself,
    // so only the fallback is shown in the placeholder colour.
    val animeTitle = card.animeTitle ?: "番剧信息加载失败"

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes2.large)
            .background(MaterialTheme.colorScheme.surface)
            .border(
                width = 0.7.dp,
                color = extendedColors.stroke,
                shape = AppShapes2.large,
            )
            .padding(8.dp)
            .testTag("watch-room-invite-preview-card"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The trailing content is a 54×72dp gradient box, the same size as the cover slot, so the
        // row keeps its size whatever the image does.
        XfdmCoverImage(
            animeTitle,
            card.coverUrl,
            Modifier
                .size(width = 54.dp, height = 72.dp)
                .clip(AppShapes2.medium),
        ) {
            Box(
                modifier = Modifier
                    .size(width = 54.dp, height = 72.dp)
                    .background(Brush.linearGradient(extendedColors.heroGradient)),
            )
        }
        // weight(1f) gives the text column all width left after the cover and the 12dp gap, so
        // long titles wrap to two lines and then ellipsize rather than push the cover out.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = animeTitle,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                color = if (card.animeTitle != null) extendedColors.textPrimary else extendedColors.textPlaceholder,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The episode label and the small separator dot after it appear together and only
                // for a non-null label. weight(1f, fill = false) lets the label shrink and
                // ellipsize so the transport dot and label keep their width.
                card.episodeLabel?.let { episodeLabel ->
                    Text(
                        text = episodeLabel,
                        modifier = Modifier.weight(1f, fill = false),
                        color = extendedColors.text2,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Box(
                        modifier = Modifier
                            .size(3.dp)
                            .clip(CircleShape)
                            .background(extendedColors.text3),
                    )
                }
                // The status dot uses the success colour only for Playing. Paused and Ended share
                // the muted text3 colour and differ only by the label from transportLabel.
                Box(
                    modifier = Modifier
                        .size(6.dp)
                        .clip(CircleShape)
                        .background(
                            if (card.transport == ValraLiaTransport.Playing) {
                                extendedColors.success
                            } else {
                                extendedColors.text3
                            },
                        ),
                )
                Text(
                    text = transportLabel(card.transport),
                    color = extendedColors.text2,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

@Composable
private fun InviteCodeCard(inviteCode: String) {
    val extendedColors = AppTheme.extendedColors

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(90.dp)
            .clip(AppShapes2.large)
            .background(MaterialTheme.colorScheme.surface)
            .border(
                width = 0.7.dp,
                color = extendedColors.stroke,
                shape = AppShapes2.large,
            ),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
    ) {
        Text(
            text = "邀请码",
            style = MaterialTheme.typography.labelMedium,
            color = extendedColors.textPlaceholder,
        )
        Text(
            text = formatRoomCode(inviteCode),
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 2.6.sp,
            color = extendedColors.textPrimary,
        )
    }
}

/**
 * Seat row laid across the ticket's top edge. The host seat is always on the left. The right side
 * is either the round play badge plus overlapping companion seats, or a "一起看" pill plus one large
 * seat, chosen by showCompanions.
 */
@Composable
private fun InviteSeatRow(
    isLoading: Boolean,
    hostAvatarUrl: String?,
    hostLabel: String,
    seats: List<InviteSeat>,
    memberAvatarUrls: List<String?>,
    showCompanions: Boolean,
    selfAvatarUrl: String?,
    modifier: Modifier = Modifier,
) {
    val extendedColors = AppTheme.extendedColors

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Host seat
        if (isLoading) {
            SeatPlaceholder(64.dp)
        } else {
            SeatFrame(
                64.dp,
                Modifier.semantics(mergeDescendants = true) {
                    contentDescription = "发起者 $hostLabel"
                },
            ) {
                XfdmUserAvatar(hostAvatarUrl, 58.dp, contentDescription = "发起者 $hostLabel")
            }
        }

        // The caller sets showCompanions to maxMembers > 2, so this branch serves rooms that can
        // hold more than the host and the viewer.
        if (showCompanions) {
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .shadow(6.dp, CircleShape)
                    .clip(CircleShape)
                    .background(Brush.linearGradient(extendedColors.vipCardGradient))
                    .border(2.dp, MaterialTheme.colorScheme.surface, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_mc_play),
                    contentDescription = "一起看",
                    modifier = Modifier.size(12.dp),
                    tint = extendedColors.onMedia,
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy((-10).dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Counts only Friend seats, so avatars go to friends in list order. Example: seats
                // [Friend, Friend, You, Empty] with avatars [a, b, c] give the friends a and b,
                // You and Empty get null, and c is unused. getOrNull yields null when there are
                // more friend seats than avatars.
                var friendIndex = 0

                for (seat in seats) {
                    // Friend seats take the member avatars in order
                    val occupantAvatarUrl = if (seat == InviteSeat.Friend) {
                        memberAvatarUrls.getOrNull(friendIndex++)
                    } else {
                        null
                    }
                    Seat(
                        seat,
                        isLoading,
                        48.dp,
                        selfAvatarUrl,
                        occupantAvatarUrl,
                    )
                }
            }
        } else {
            // Two-seat layout: a gradient pill with icon and text takes the middle, and the icon
            // has no description because the text next to it already says the same.
            Row(
                modifier = Modifier
                    .shadow(6.dp, CircleShape)
                    .clip(CircleShape)
                    .background(Brush.linearGradient(extendedColors.vipCardGradient))
                    .border(2.dp, MaterialTheme.colorScheme.surface, CircleShape)
                    .padding(start = 10.dp, top = 5.dp, end = 12.dp, bottom = 5.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_mc_play),
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = extendedColors.onMedia,
                )
                Text(
                    text = "一起看",
                    color = extendedColors.onMedia,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // Shows only the first seat, falling back to You for an empty list.
            // memberAvatarUrls.firstOrNull() is passed for any seat type, but only a Friend seat
            // draws it. Example: memberCount 2, maxMembers 2, viewer not a member gives [Friend,
            // You], so the single seat is a friend.
            Seat(
                seats.firstOrNull() ?: InviteSeat.You,
                isLoading,
                64.dp,
                selfAvatarUrl,
                memberAvatarUrls.firstOrNull(),
            )
        }
    }
}

@Composable
private fun SeatFrame(size: Dp, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Box(
        modifier = modifier
            .size(size)
            .shadow(8.dp, CircleShape)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surface),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

@Composable
private fun SeatPlaceholder(size: Dp, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(
                MaterialTheme.colorScheme.surfaceVariant
            )
            .border(3.dp, MaterialTheme.colorScheme.surface, CircleShape),
    )
}

@Composable
private fun Seat(
    seat: InviteSeat,
    isLoading: Boolean,
    size: Dp,
    selfAvatarUrl: String?,
    occupantAvatarUrl: String? = null,
    modifier: Modifier = Modifier,
) {
    if (isLoading) {
        SeatPlaceholder(size, modifier)
        return
    }
    val extendedColors = AppTheme.extendedColors
    // Colours are read here, in composition, because MaterialTheme.colorScheme is a composable
    // getter and cannot be called inside the drawBehind lambda.
    val inviteColor = MaterialTheme.colorScheme.primary
    val surfaceColor = MaterialTheme.colorScheme.surface
    // 64dp seats get 18sp text and the 48dp companion seats get 15sp, so the "你" letter scales
    // with the circle.
    val nameFontSize = if (size >= 64.dp) 18.sp else 15.sp

    when (seat) {
        InviteSeat.Friend -> {
            SeatFrame(
                size,
                modifier.semantics(mergeDescendants = true) {
                    contentDescription = "房间成员"
                },
            ) {
                // occupantAvatarUrl may be null when there are fewer avatars than friend seats. It
                // is passed to XfdmUserAvatar unchanged.
                XfdmUserAvatar(occupantAvatarUrl, size - 6.dp, contentDescription = "房间成员")
            }
        }

        // The viewer's open seat: a dashed ring in the primary colour marks the place the viewer
        // would take by joining.
        InviteSeat.You -> {
            Box(
                modifier = modifier
                    .size(size)
                    .shadow(8.dp, CircleShape)
                    .clip(CircleShape)
                    .background(surfaceColor)
                    .drawBehind {
                        val stroke = 2.dp.toPx()
                        // Pulling the radius in by half the stroke keeps the whole ring inside the
                        // circle clip. Example: at 2 px/dp a 48dp seat is 96 px wide, the stroke
                        // is 4 px, so radius = 48 − 2 = 46 px and the ring's outer edge touches 48
                        // px.
                        val radius = this.size.minDimension / 2 - stroke / 2
                        drawCircle(
                            color = inviteColor,
                            radius = radius,
                            style = Stroke(
                                width = stroke,
                                pathEffect = PathEffect.dashPathEffect(
                                    floatArrayOf(5.dp.toPx(), 3.dp.toPx())
                                )
                            )
                        )
                    }
                    .semantics(mergeDescendants = true) { contentDescription = "你的座位" },
                contentAlignment = Alignment.Center,
            ) {
                // With an avatar it is drawn 10dp smaller than the seat, more room than the 6dp
                // used elsewhere, so it stays clear of the dashed ring. Without one the seat shows
                // the letter in the invite colour.
                if (selfAvatarUrl != null) {
                    XfdmUserAvatar(selfAvatarUrl, size - 10.dp, contentDescription = "你")
                } else {
                    Text(
                        text = "你",
                        color = inviteColor,
                        fontSize = nameFontSize,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }

        // The viewer is already a member, so the seat uses the solid frame. Without an avatar it
        // falls back to a gradient disc with the letter.
        InviteSeat.YouJoined -> {
            SeatFrame(
                size,
                modifier.semantics(mergeDescendants = true) {
                    contentDescription = "你已在房间中"
                },
            ) {
                if (selfAvatarUrl != null) {
                    XfdmUserAvatar(selfAvatarUrl, size - 6.dp, contentDescription = "你")
                } else {
                    Box(
                        modifier = Modifier
                            .size(size - 6.dp)
                            .clip(CircleShape)
                            .background(Brush.linearGradient(extendedColors.vipCardGradient)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "你",
                            color = extendedColors.onMedia,
                            fontSize = nameFontSize,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }

        // Unfilled place: a fainter, thinner dashed ring (1.6dp, 24% alpha) with a plus sign. Its
        // semantics are set without merging, unlike the filled seats.
        InviteSeat.Empty -> {
            Box(
                modifier = modifier
                    .size(size)
                    .shadow(8.dp, CircleShape)
                    .clip(CircleShape)
                    .background(surfaceColor)
                    .drawBehind {
                        val stroke = 1.6.dp.toPx()
                        val radius = this.size.minDimension / 2 - stroke / 2
                        drawCircle(
                            color = extendedColors.textPrimary.copy(alpha = 0.24f),
                            radius = radius,
                            style = Stroke(
                                width = stroke,
                                pathEffect = PathEffect.dashPathEffect(
                                    floatArrayOf(4.dp.toPx(), 3.dp.toPx())
                                )
                            )
                        )
                    }
                    .semantics { contentDescription = "空位" },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "+",
                    fontSize = 18.sp,
                    color = extendedColors.text3,
                )
            }
        }
    }
}

@Composable
private fun TicketPerforation() {
    val extendedColors = AppTheme.extendedColors
    val dotColor = extendedColors.textPrimary.copy(alpha = 0.16f)

    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(PerforationHeight),
    ) {
        val inset = 18.dp.toPx()
        val y = size.height / 2f
        drawLine(
            color = dotColor,
            start = Offset(inset, y),
            end = Offset(size.width - inset, y),
            strokeWidth = 1.4.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx())),
        )
    }
}

@Composable
private fun TicketStat(label: String, value: String, modifier: Modifier = Modifier) {
    val extendedColors = AppTheme.extendedColors

    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            color = extendedColors.textPlaceholder,
        )
        Text(
            text = value,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
            color = extendedColors.textPrimary,
        )
    }
}

@Composable
internal fun ValraLiaFullTicket(card: WatchInvitePreviewCard?, now: Instant, onDismiss: () -> Unit) {
    val extendedColors = AppTheme.extendedColors
    // Same shape settings as the regular ticket, so the notch lines up with this ticket's
    // perforation too.
    val ticketShape = RoundedRectCutoutShape(
        notchCenterY = TicketHeaderHeight + PerforationHeight / 2,
        notchRadius = NotchRadius,
        cornerRadius = CornerRadius,
    )
    val hostName = card?.hostName ?: "好友"

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = OverlapOffset)
            .testTag("watch-room-full-ticket"),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(16.dp, ticketShape, clip = false)
                .clip(ticketShape)
                .background(MaterialTheme.colorScheme.surface),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(TicketHeaderHeight)
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                extendedColors.textPrimary.copy(alpha = 0.06f),
                                Color.Transparent,
                            ),
                        ),
                    )
                    .padding(start = 20.dp, top = 44.dp, end = 20.dp),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(20.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = hostName,
                        modifier = Modifier.widthIn(max = 120.dp),
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        color = if (card?.hostName != null) extendedColors.textPrimary else extendedColors.textPlaceholder,
                    )
                    Text(
                        text = "你",
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                        color = extendedColors.textPlaceholder,
                    )
                }
                Spacer(Modifier.height(12.dp))
                // With a card the anime row is shown. Without one, a notice box of the same 90dp
                // height takes its place.
                if (card != null) {
                    InviteAnimeCard(card)
                } else {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(90.dp)
                            .clip(AppShapes2.large)
                            .background(MaterialTheme.colorScheme.surface)
                            .border(
                                width = 0.7.dp,
                                color = extendedColors.stroke,
                                shape = AppShapes2.large,
                            ),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
                    ) {
                        Text(
                            text = "房间已满",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold,
                            color = extendedColors.textPrimary,
                        )
                        Text(
                            text = "座位都坐满了，暂时无法加入",
                            style = MaterialTheme.typography.labelMedium,
                            color = extendedColors.textPlaceholder,
                        )
                    }
                }
            }
            TicketPerforation()
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 20.dp),
            ) {
                if (card != null) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        TicketStat(
                            label = "房间人数",
                            value = "${card.memberCount} / ${card.maxMembers} 人 · 已满",
                            modifier = Modifier.weight(1f),
                        )
                        TicketStat(
                            label = "邀请码有效期",
                            value = expiryText(card.inviteExpiresAt, now),
                            modifier = Modifier.weight(1f),
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                }
                Text(
                    text = "有人离开房间后，这张邀请可以再次使用。",
                    style = MaterialTheme.typography.labelSmall,
                    color = extendedColors.text3,
                )
                XfdmPrimaryButton(
                    text = "知道了",
                    onClick = onDismiss,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 16.dp),
                )
            }
        }

        // Seat row built inline rather than with InviteSeatRow: host on the left, a full badge in
        // the middle, and a fixed "满" circle on the right. It uses the same -OverlapOffset lift as
        // the regular ticket.
        Row(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = -OverlapOffset)
                .padding(horizontal = 20.dp)
                .fillMaxWidth()
                .height(64.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SeatFrame(
                64.dp,
                Modifier.semantics(mergeDescendants = true) {
                    contentDescription = "发起者 $hostName"
                },
            ) {
                // card?.hostAvatarUrl is null when there is no card, and the avatar component gets
                // that null as is.
                XfdmUserAvatar(card?.hostAvatarUrl, 58.dp, contentDescription = "发起者 $hostName")
            }

            Text(
                text = "已满员",
                modifier = Modifier
                    .shadow(6.dp, CircleShape)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .border(2.dp, MaterialTheme.colorScheme.surface, CircleShape)
                    .padding(horizontal = 12.dp, vertical = 5.dp),
                color = extendedColors.text2,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium,
            )

            Box(
                modifier = Modifier
                    .size(64.dp)
                    .shadow(8.dp, CircleShape)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surface)
                    .drawBehind {
                        val stroke = 1.6.dp.toPx()
                        val radius = size.minDimension / 2 - stroke / 2
                        drawCircle(
                            color = extendedColors.textPrimary.copy(alpha = 0.24f),
                            radius = radius,
                            style = Stroke(
                                width = stroke,
                                pathEffect = PathEffect.dashPathEffect(
                                    floatArrayOf(4.dp.toPx(), 3.dp.toPx())
                                ),
                            ),
                        )
                    }
                    .semantics { contentDescription = "没有空位" },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "满",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    color = extendedColors.text3,
                )
            }
        }
    }
}

@Composable
fun ValraLiaInviteTicketDialog(
    visible: Boolean,
    state: WatchInvitePreviewState,
    inviteCode: String,
    now: Instant,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    selfAvatarUrl: String? = null,
) {
    XfdmCustomDialog(
        visible = visible,
        onDismissRequest = onCancel,
        modifier = modifier,
    ) {
        // The cast cannot fail here, because isRoomFull returns true only for a RejectedState.
        if (state.isRoomFull()) {
            ValraLiaFullTicket((state as RejectedState).card, now, onCancel)
        } else {
            // Every other state goes here, including a RejectedState with another error. There
            // card is null and isLoading is false, so the header shows the invite code card.
            ValraLiaInviteTicket(state, inviteCode, now, onConfirm, onCancel, selfAvatarUrl)
        }
    }
}

@Composable
internal fun ValraLiaInviteTicket(
    state: WatchInvitePreviewState,
    inviteCode: String,
    now: Instant,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    selfAvatarUrl: String? = null,
) {
    val extendedColors = AppTheme.extendedColors

    // A card is read only from ReadyState, and loading is an equality check against LoadingState.
    // Any other state leaves both unset.
    val card = (state as? ReadyState)?.card
    val isLoading = state == LoadingState

    // True only when a card exists and says the viewer is already a member. It chooses the confirm
    // label (return to room versus join).
    val isSelf = card?.selfIsMember == true
    // Without a card the room is assumed to hold 4, which also makes showCompanions true for the
    // loading and code-only layouts.
    val maxMembers = card?.maxMembers ?: 4
    // Without a card the seats are built as if only the host is present: ticketSeats(1, 4, false)
    // gives friends 0 and empties 2, so the seats are [You, Empty, Empty].
    val seats = card?.let {
        ticketSeats(
            it.memberCount,
            it.maxMembers,
            it.selfIsMember,
        )
    } ?: ticketSeats(1, maxMembers, false)
    // More than two places turns on the overlapping companion seats and the "你和 N 人" header text.
    // Rooms of two or fewer use the single-seat pill layout.
    val showCompanions = maxMembers > 2
    val ticketShape = RoundedRectCutoutShape(
        notchCenterY = TicketHeaderHeight + PerforationHeight / 2,
        notchRadius = NotchRadius,
        cornerRadius = CornerRadius,
    )

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = OverlapOffset),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(16.dp, ticketShape, clip = false)
                .clip(ticketShape)
                .background(MaterialTheme.colorScheme.surface),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(TicketHeaderHeight)
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                extendedColors.vipCardGradient.first().copy(alpha = 0.2f),
                                Color.Transparent,
                            ),
                        ),
                    )
                    .padding(start = 20.dp, top = 44.dp, end = 20.dp),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(20.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // While loading the row stays empty but keeps its 20dp height, so the content
                    // below does not move when the data arrives.
                    if (!isLoading) {
                        val hostName = card?.hostName ?: "好友"
                        Text(
                            text = hostName,
                            modifier = Modifier.widthIn(max = 120.dp),
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            color = extendedColors.textPrimary,
                        )
                        // The count text needs the card's member count. Without a card, or in a
                        // small room, the right side shows the plain "你" label.
                        if (showCompanions && card != null) {
                            Text(
                                text = companionsText(card.memberCount, card.selfIsMember),
                                style = MaterialTheme.typography.labelMedium,
                                color = extendedColors.text2,
                            )
                        } else {
                            Text(
                                text = "你",
                                style = MaterialTheme.typography.titleSmall,
                                fontWeight = FontWeight.SemiBold,
                                color = extendedColors.textPrimary,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
                // Three-way choice: anime row when a card exists, a grey placeholder box while
                // loading, otherwise the bare invite code.
                if (card != null) {
                    InviteAnimeCard(card)
                } else if (isLoading) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(90.dp)
                            .clip(AppShapes2.large)
                            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.9f))
                            .testTag("watch-room-invite-preview-loading")
                            .semantics {
                                contentDescription = "正在获取邀请信息"
                            },
                    )
                } else {
                    InviteCodeCard(inviteCode)
                }
            }
            TicketPerforation()
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 20.dp),
            ) {
                if (card != null) {
                    // Stats appear only with a card. The 12dp spacer goes with them, so without a
                    // card the notice text sits right under the perforation.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        TicketStat(
                            label = "房间人数",
                            value = "${card.memberCount} / ${card.maxMembers} 人",
                            modifier = Modifier.weight(1f),
                        )
                        TicketStat(
                            label = "邀请码有效期",
                            value = expiryText(card.inviteExpiresAt, now),
                            modifier = Modifier.weight(1f),
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                }
                Text(
                    text = "「一起看」是实验性功能，房间内不支持投屏与历史续播。",
                    style = MaterialTheme.typography.labelSmall,
                    color = extendedColors.text3,
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    XfdmSecondaryButton(
                        text = "取消",
                        onClick = onCancel,
                        modifier = Modifier.weight(1f),
                    )
                    // The primary button gets weight 1.6 against the cancel button's 1, so it
                    // takes about 62% of the width left after the 12dp gap.
                    XfdmPrimaryButton(
                        if (isSelf) "回到房间" else "加入一起看",
                        onConfirm,
                        Modifier.weight(1.6f),
                        R.drawable.ic_mc_play,
                    )
                }
            }
        }

        // Placed after the ticket column inside the Box, so it is drawn on top of the ticket's top
        // edge.
        InviteSeatRow(
            isLoading = isLoading,
            hostAvatarUrl = card?.hostAvatarUrl,
            hostLabel = card?.hostName ?: "好友",
            seats = seats,
            memberAvatarUrls = card?.memberAvatarUrls ?: emptyList(),
            showCompanions = showCompanions,
            selfAvatarUrl = selfAvatarUrl,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = -OverlapOffset)
                .padding(horizontal = 20.dp)
                .fillMaxWidth()
                .height(64.dp),
        )
    }
}

/**
 * Counts everyone except the viewer, the host included. Example: memberCount 3 with the viewer a
 * member gives 2, so "你和 2 人". The lower bound of 0 covers memberCount 0 with isSelf true, which
 * would otherwise give −1.
 */
internal fun companionsText(memberCount: Int, isSelf: Boolean): String {
    val others = (memberCount - if (isSelf) 1 else 0).coerceAtLeast(0)
    return "你和 $others 人"
}

/**
 * Duration.toMinutes truncates toward zero. So 59 seconds left gives 0, and any expired time gives
 * 0 or less, and both show the about-to-expire text. Example: 120 minutes gives "2 小时", and 125
 * minutes gives "2 小时 5 分".
 */
private fun expiryText(expiresAt: Instant, now: Instant): String {
    val minutes = Duration.between(now, expiresAt).toMinutes()
    return when {
        minutes < 1 -> "即将过期"
        minutes < 60 -> "$minutes 分钟"
        minutes % 60L == 0L -> "${minutes / 60} 小时"
        else -> "${minutes / 60} 小时 ${minutes % 60} 分"
    }
}

/**
 * Friend seats for the other members, then the viewer's own seat, then empty seats
 * up to the room size (one seat is kept for the host).
 */
private fun ticketSeats(memberCount: Int, maxMembers: Int, isSelf: Boolean): List<InviteSeat> {
    // Friends are the members other than the host and, if a member, the viewer. Empties are what
    // is left after the host, the viewer's seat and the friends. Example: memberCount 3,
    // maxMembers 4, isSelf false gives friends 2, empties 0, [Friend, Friend, You]. With isSelf
    // true it gives friends 1, empties 1, [Friend, YouJoined, Empty].
    val friends = (memberCount - 1 - if (isSelf) 1 else 0).coerceAtLeast(0)
    val empties = (maxMembers - 2 - friends).coerceAtLeast(0)
    return List(friends) { InviteSeat.Friend } + (if (isSelf) InviteSeat.YouJoined else InviteSeat.You) + List(
        empties,
    ) { InviteSeat.Empty }
}

/**
 * The when has no else branch, so it compiles only while these three cases cover every
 * ValraLiaTransport value.
 */
private fun transportLabel(transport: ValraLiaTransport): String = when (transport) {
    ValraLiaTransport.Playing -> "正在播放"
    ValraLiaTransport.Paused -> "已暂停"
    ValraLiaTransport.Ended -> "本集已播完"
}

/**
 * True only for a RejectedState whose error equals RoomFull. Loading, Ready and other rejections
 * give false, which routes them to the regular ticket.
 */
internal fun WatchInvitePreviewState.isRoomFull(): Boolean =
    (this as? RejectedState)?.error == WatchTogetherError.RoomFull

package icons

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Feedback
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.VolunteerActivism
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.ui.graphics.vector.ImageVector
import com.obnetor.xfdm.core.ui.R
import icons.IconResources as IconSet

/**
 * The app's icons. Most are drawable resources (`R.drawable.ic_mc_*`, for `painterResource`); the
 * few that screens draw as vectors are the Material icons of the same meaning. Screens name one
 * icon in several ways (`close`, `close()`, `closeIcon()` ...): each name maps to the icon it means.
 */
object AppIcons {
    val adFreeActive: Int = R.drawable.ic_mc_shield
    val alert: Int = R.drawable.ic_mc_warning
    val announcement: Int = R.drawable.ic_mc_announcement
    val arrowForward: Int = R.drawable.ic_mc_arrow_forward
    val aspect: Int = R.drawable.ic_mc_fullscreen
    val back: Int = R.drawable.ic_mc_arrow_back
    val BackIcon: Int = R.drawable.ic_mc_arrow_back
    val badge: Int = R.drawable.ic_mc_certificate
    val bannerIcon: Int = R.drawable.ic_mc_announcement
    val boundaryResult: Int = R.drawable.ic_mc_flag
    val brightness: Int = R.drawable.ic_mc_brightness
    val cardTrailingIcon: Int = R.drawable.ic_mc_chevron_right
    val cast: Int = R.drawable.ic_mc_airplay
    val castIcon: Int = R.drawable.ic_mc_airplay
    val check: Int = R.drawable.ic_mc_check
    val checkCircle: Int = R.drawable.ic_mc_check_circle
    val chevronDown: Int = R.drawable.ic_mc_chevron_down
    val chevronIcon: Int = R.drawable.ic_mc_chevron_right
    val chevronRight: Int = R.drawable.ic_mc_chevron_right
    val chevronUp: Int = R.drawable.ic_mc_chevron_up
    val close: Int = R.drawable.ic_mc_close
    val comment: Int = R.drawable.ic_mc_chat
    val contributor: Int = R.drawable.ic_mc_hands_clapping
    val danmakuOff: Int = R.drawable.ic_mc_danmaku_off
    val danmakuOn: Int = R.drawable.ic_mc_danmaku_on
    val delete: Int = R.drawable.ic_mc_delete
    val detailIcon: Int = R.drawable.ic_mc_chevron_right
    val device: Int = R.drawable.ic_mc_cellphone
    val discussion: Int = R.drawable.ic_mc_chat
    val download: Int = R.drawable.ic_mc_download
    val emptyState: Int = R.drawable.ic_mc_document
    val enhancement: Int = R.drawable.ic_mc_video_ai
    val episodes: Int = R.drawable.ic_mc_movie
    val episodeStep: Int = R.drawable.ic_mc_skip_forward
    val ErrorIcon: Int = R.drawable.ic_mc_warning
    val etiquette: Int = R.drawable.ic_mc_book
    val examSubmission: Int = R.drawable.ic_mc_document
    val externalLink: Int = R.drawable.ic_mc_share_forward
    val failIcon: Int = R.drawable.ic_mc_close_circle
    val fastForward: Int = R.drawable.ic_mc_fast_forward
    val fastRewind: Int = R.drawable.ic_mc_fast_rewind
    val favoriteFilled: Int = R.drawable.ic_mc_heart
    val favoriteOutlined: Int = R.drawable.ic_mc_heart_outline
    val firstPlace: Int = R.drawable.ic_mc_trophy
    val incident: Int = R.drawable.ic_mc_warning
    val info: Int = R.drawable.ic_mc_info
    val likeFilled: Int = R.drawable.ic_mc_heart
    val likeOutlined: Int = R.drawable.ic_mc_heart_outline
    val link: Int = R.drawable.ic_mc_transfer
    val lock: Int = R.drawable.ic_mc_lock
    val login: Int = R.drawable.ic_mc_person
    val logo: Int = R.drawable.ic_mc_star
    val mail: Int = R.drawable.ic_mc_mail
    val maintenance: Int = R.drawable.ic_mc_settings
    val membership: Int = R.drawable.ic_mc_vip
    val MembershipSection: Int = R.drawable.ic_mc_vip
    val more: Int = R.drawable.ic_mc_more_horiz
    val NewVersion: Int = R.drawable.ic_mc_download
    val offlineNotice: Int = R.drawable.ic_mc_wifi_off
    val passIcon: Int = R.drawable.ic_mc_check_circle
    val pause: Int = R.drawable.ic_mc_pause
    val pauseHint: Int = R.drawable.ic_mc_pause
    val pin: Int = R.drawable.ic_mc_flag
    val play: Int = R.drawable.ic_mc_play
    val playback: Int = R.drawable.ic_mc_play_circle
    val playbackSpeed: Int = R.drawable.ic_mc_speed
    val playIcon: Int = R.drawable.ic_mc_play
    val quality: Int = R.drawable.ic_mc_video_ai
    val ranking: Int = R.drawable.ic_mc_trophy
    val refresh: Int = R.drawable.ic_mc_refresh
    val replayHint: Int = R.drawable.ic_mc_refresh
    val report: Int = R.drawable.ic_mc_flag
    val retry: Int = R.drawable.ic_mc_refresh
    val RetryIcon: Int = R.drawable.ic_mc_refresh
    val sageArea: Int = R.drawable.ic_mc_book
    val scoreIcon: Int = R.drawable.ic_mc_star
    val search: Int = R.drawable.ic_mc_search
    val send: Int = R.drawable.ic_mc_send
    val ServiceStatus: Int = R.drawable.ic_mc_list_check
    val settings: Int = R.drawable.ic_mc_settings
    val share: Int = R.drawable.ic_mc_share
    val ShareIcon: Int = R.drawable.ic_mc_share
    val signOut: Int = R.drawable.ic_mc_exit
    val skip: Int = R.drawable.ic_mc_skip_forward
    val skipForward: Int = R.drawable.ic_mc_skip_forward
    val skipNext: Int = R.drawable.ic_mc_skip_forward
    val sortAscending: Int = R.drawable.ic_mc_chevron_up
    val sortDescending: Int = R.drawable.ic_mc_chevron_down
    val source: Int = R.drawable.ic_mc_transfer
    val speed: Int = R.drawable.ic_mc_speed
    val star: Int = R.drawable.ic_mc_star
    val StarIcon: Int = R.drawable.ic_mc_star
    val stepPassed: Int = R.drawable.ic_mc_check_circle
    val stepPending: Int = R.drawable.ic_mc_time
    val stop: Int = R.drawable.ic_mc_close
    val tag: Int = R.drawable.ic_mc_flag
    val timer: Int = R.drawable.ic_mc_time
    val tradition: Int = R.drawable.ic_mc_book
    val typeIcon: Int = R.drawable.ic_mc_notification
    val unknownStatus: Int = R.drawable.ic_mc_question
    val unlink: Int = R.drawable.ic_mc_forbid
    val unlock: Int = R.drawable.ic_mc_lock_open
    val updateCheck: Int = R.drawable.ic_mc_refresh
    val uploadAvatar: Int = R.drawable.ic_mc_camera
    val verificationHelp: Int = R.drawable.ic_mc_question
    val videoEnhancement: Int = R.drawable.ic_mc_video_ai
    val volume: Int = R.drawable.ic_mc_volume
    val warning: Int = R.drawable.ic_mc_warning
    val watched: Int = R.drawable.ic_mc_check
    val Website: Int = R.drawable.ic_mc_earth
    @get:JvmName("getWarningCapital") val Warning: Int = R.drawable.ic_mc_warning

    // Drawn as vectors by their screens.
    val ArrowBack: ImageVector get() = Icons.AutoMirrored.Rounded.ArrowBack
    @get:JvmName("getCloseVector") val Close: ImageVector get() = Icons.Rounded.Close
    @get:JvmName("getSearchVector") val Search: ImageVector get() = Icons.Rounded.Search
    fun vipBadge(): ImageVector = Icons.Rounded.WorkspacePremium
    fun supporterIcon(): ImageVector = Icons.Rounded.VolunteerActivism
    fun feedbackIcon(): ImageVector = Icons.Rounded.Feedback

    // The same icons read as functions.
    fun about(): Int = R.drawable.ic_mc_info
    fun alert(): Int = alert
    fun alertCircle(): Int = R.drawable.ic_mc_warning
    fun answerMarker(): Int = R.drawable.ic_mc_check
    fun appFeedback(): Int = R.drawable.ic_mc_chat
    fun appsIcon(): Int = R.drawable.ic_mc_cellphone
    fun avIssue(): Int = R.drawable.ic_mc_volume
    fun back(): Int = back
    fun backIcon(): Int = R.drawable.ic_mc_arrow_back
    fun badge(): Int = badge
    fun badgePlaceholder(): Int = R.drawable.ic_mc_certificate
    fun badIcon(): Int = R.drawable.ic_mc_close_circle
    fun block(): Int = R.drawable.ic_mc_forbid
    fun brand(): Int = R.drawable.ic_mc_movie
    fun buttonIconRes(): Int = R.drawable.ic_mc_arrow_forward
    fun cacheIntensity(): Int = R.drawable.ic_mc_flash
    fun cancelIcon(): Int = R.drawable.ic_mc_close
    fun check(): Int = check
    fun CheckCircle(): Int = R.drawable.ic_mc_check_circle
    fun checkCircle(): Int = checkCircle
    fun checkIcon(): Int = R.drawable.ic_mc_check
    fun chevron(): Int = R.drawable.ic_mc_chevron_right
    fun chevronIcon(): Int = chevronIcon
    fun chevronRight(): Int = chevronRight
    fun clientIcon(): Int = R.drawable.ic_mc_cellphone
    fun close(): Int = close
    fun closeIcon(): Int = R.drawable.ic_mc_close
    fun collapseIcon(): Int = R.drawable.ic_mc_chevron_up
    fun contributorIcon(): Int = R.drawable.ic_mc_hands_clapping
    fun copy(): Int = R.drawable.ic_mc_document
    fun copyIcon(): Int = R.drawable.ic_mc_document
    fun coverBadge(): Int = R.drawable.ic_mc_star
    fun ctaIconRes(): Int = R.drawable.ic_mc_arrow_forward
    fun danmaku(): Int = R.drawable.ic_mc_danmaku_on
    fun danmakuOff(): Int = danmakuOff
    fun danmakuOn(): Int = danmakuOn
    fun deleteIcon(): Int = R.drawable.ic_mc_delete
    fun detailIcon(): Int = detailIcon
    fun detailsIcon(): Int = R.drawable.ic_mc_chevron_right
    fun dialogIcon(): Int = R.drawable.ic_mc_warning
    fun download(): Int = download
    fun downloadIcon(): Int = R.drawable.ic_mc_download
    fun downloadsIcon(): Int = R.drawable.ic_mc_download
    fun draft(): Int = R.drawable.ic_mc_document
    fun edit(): Int = R.drawable.ic_mc_document
    fun emptyDocument(): Int = R.drawable.ic_mc_document
    fun error(): Int = R.drawable.ic_mc_close_circle
    fun ErrorCircle(): Int = R.drawable.ic_mc_close_circle
    fun errorCircle(): Int = R.drawable.ic_mc_close_circle
    fun errorIcon(): Int = R.drawable.ic_mc_warning
    fun exam(): Int = R.drawable.ic_mc_certificate
    fun expandIcon(): Int = R.drawable.ic_mc_chevron_down
    fun failedIcon(): Int = R.drawable.ic_mc_close_circle
    fun feedback(): Int = R.drawable.ic_mc_chat
    fun forward(): Int = R.drawable.ic_mc_arrow_forward
    fun fullscreenIcon(): Int = R.drawable.ic_mc_fullscreen
    fun handyman(): Int = R.drawable.ic_mc_settings
    fun helpIcon(): Int = R.drawable.ic_mc_question
    fun hideLogin(): Int = R.drawable.ic_mc_eye_close
    fun hlsLockDialogIcon(): Int = R.drawable.ic_mc_lock
    fun doubleTapSeekIcon(): Int = R.drawable.ic_mc_fast_forward
    fun liquidGlassNavIcon(): Int = R.drawable.ic_mc_diamond
    fun lockHlsIcon(): Int = R.drawable.ic_mc_lock
    fun navigationMaterialIcon(): Int = R.drawable.ic_mc_home
    fun Hourglass(): Int = R.drawable.ic_mc_time
    fun iconRefresh(): Int = R.drawable.ic_mc_refresh
    fun iconResource(): Int = R.drawable.ic_mc_warning
    fun idleIcon(): Int = R.drawable.ic_mc_shield
    fun imageIcon(): Int = R.drawable.ic_mc_camera
    fun infoCircle(): Int = R.drawable.ic_mc_info
    fun InfoIcon(): Int = R.drawable.ic_mc_info
    fun infoIcon(): Int = R.drawable.ic_mc_info
    fun integrityIcon(): Int = R.drawable.ic_mc_shield
    fun loadingIcon(): Int = R.drawable.ic_mc_loading
    fun lock(): Int = lock
    fun locked(): Int = R.drawable.ic_mc_lock
    fun lockIcon(): Int = R.drawable.ic_mc_lock
    fun login(): Int = login
    fun mail(): Int = mail
    fun muted(): Int = R.drawable.ic_mc_notification_off
    fun neutralIcon(): Int = R.drawable.ic_mc_info
    fun okIcon(): Int = R.drawable.ic_mc_check_circle
    fun onLifecycleEvent(): Int = R.drawable.ic_mc_refresh
    fun orderIcon(): Int = R.drawable.ic_mc_shopping_cart
    fun ordersIcon(): Int = R.drawable.ic_mc_shopping_cart
    fun pauseIcon(): Int = R.drawable.ic_mc_pause
    fun payIcon(): Int = R.drawable.ic_mc_bank_card
    fun person(): Int = R.drawable.ic_mc_person
    fun playIcon(): Int = playIcon
    fun preferences(): Int = R.drawable.ic_mc_settings
    fun profileHero(): Int = R.drawable.ic_mc_person
    fun promoIcon(): Int = R.drawable.ic_mc_flash
    fun report(): Int = report
    fun reportIcon(): Int = R.drawable.ic_mc_flag
    fun reportProblem(): Int = R.drawable.ic_mc_flag
    fun retryIcon(): Int = R.drawable.ic_mc_refresh
    fun reward(): Int = R.drawable.ic_mc_trophy
    fun runningIcon(): Int = R.drawable.ic_mc_loading
    fun search(): Int = search
    fun searchIcon(): Int = R.drawable.ic_mc_search
    fun selectedCheck(): Int = R.drawable.ic_mc_check
    fun settings(): Int = settings
    fun settingsIcon(): Int = R.drawable.ic_mc_settings
    fun slow(): Int = R.drawable.ic_mc_time
    fun sortIcon(): Int = R.drawable.ic_mc_filter
    fun speed(): Int = speed
    fun staleUpdate(): Int = R.drawable.ic_mc_calendar_month
    fun statusIcon(): Int = R.drawable.ic_mc_list_check
    fun storage(): Int = R.drawable.ic_mc_cellphone
    fun streamingIcon(): Int = R.drawable.ic_mc_play_circle
    fun subtitle(): Int = R.drawable.ic_mc_chat
    fun successIcon(): Int = R.drawable.ic_mc_check_circle
    fun syncIcon(): Int = R.drawable.ic_mc_refresh
    fun timerIcon(): Int = R.drawable.ic_mc_time
    fun topBarAction(): Int = R.drawable.ic_mc_more_horiz
    fun topBarIcon(): Int = R.drawable.ic_mc_arrow_back
    fun unplayable(): Int = R.drawable.ic_mc_forbid
    fun updateIcon(): Int = R.drawable.ic_mc_download
    fun verificationIcon(): Int = R.drawable.ic_mc_certificate
    fun vipBadgeIcon(): Int = R.drawable.ic_mc_vip
    fun vipIconRes(): Int = R.drawable.ic_mc_vip
    fun visibility(): Int = R.drawable.ic_mc_eye
    fun visibilityOff(): Int = R.drawable.ic_mc_eye_close
    fun warnIcon(): Int = R.drawable.ic_mc_warning
    fun warning(): Int = warning
    fun WarningIcon(): Int = R.drawable.ic_mc_warning
    fun warningIcon(): Int = R.drawable.ic_mc_warning
    fun watch(): Int = R.drawable.ic_mc_play_circle
    fun watched(): Int = watched
    fun wrongSource(): Int = R.drawable.ic_mc_transfer

    /** One icon that the membership tiers share. */
    object Xingji {
        fun icon(): Int = R.drawable.ic_mc_diamond
    }

    @get:JvmName("getIconSet") val IconResources: IconSet get() = IconSet
    val iconResources: IconSet get() = IconSet
    val icons: AppIcons get() = this
}

/** Another name the screens give the same icons. */
typealias XfdmIcons = AppIcons

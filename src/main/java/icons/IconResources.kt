/*
 * Hands out drawable resource IDs for the app's icons, all from the core UI module's R class, as
 * vals read at first use and as functions that return fixed IDs.
 */
package icons

import com.obnetor.xfdm.core.ui.R

/** Drawable resources of icons that forms, lists and dialogs show (see [AppIcons]). */
object IconResources {
    val backIconRes: Int = R.drawable.ic_mc_arrow_back
    val checkIconRes: Int = R.drawable.ic_mc_check
    val lockIconRes: Int = R.drawable.ic_mc_lock
    val mailIconRes: Int = R.drawable.ic_mc_mail
    val closeIcon: Int = R.drawable.ic_mc_close
    val notificationIcon: Int = R.drawable.ic_mc_notification

    fun adFreeIcon(): Int = R.drawable.ic_mc_shield
    /**
     * backIcon() and notification() read their vals, so editing backIconRes or notificationIcon
     * moves them too; the other functions name their drawable directly.
     */
    fun backIcon(): Int = backIconRes
    fun darkAdBadgeIcon(): Int = R.drawable.ic_mc_ad_circle_fill
    fun lightAdBadgeIcon(): Int = R.drawable.ic_mc_ad_circle
    fun chevronDownIcon(): Int = R.drawable.ic_mc_chevron_down
    fun chevronIcon(): Int = R.drawable.ic_mc_chevron_right
    fun clearIcon(): Int = R.drawable.ic_mc_close_circle
    /**
     * doneIcon(), selectedIcon() and checkIconRes share ic_mc_check, and chevronIcon() and
     * sectionHeaderIcon() share ic_mc_chevron_right; changing one leaves the others as they are.
     */
    fun doneIcon(): Int = R.drawable.ic_mc_check
    fun emptyIcon(): Int = R.drawable.ic_mc_document
    fun errorIcon(): Int = R.drawable.ic_mc_warning
    fun filterIcon(): Int = R.drawable.ic_mc_filter
    fun network(): Int = R.drawable.ic_mc_wifi_off
    fun notFound(): Int = R.drawable.ic_mc_question
    fun notification(): Int = notificationIcon
    fun readAllIcon(): Int = R.drawable.ic_mc_list_check
    fun refresh(): Int = R.drawable.ic_mc_refresh
    fun reportIcon(): Int = R.drawable.ic_mc_flag
    fun scoreIcon(): Int = R.drawable.ic_mc_star
    fun sectionHeaderIcon(): Int = R.drawable.ic_mc_chevron_right
    fun selectedIcon(): Int = R.drawable.ic_mc_check
    fun submitIcon(): Int = R.drawable.ic_mc_send
    fun upstream(): Int = R.drawable.ic_mc_earth
}

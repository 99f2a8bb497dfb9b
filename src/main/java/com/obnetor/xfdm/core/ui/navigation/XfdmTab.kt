package com.obnetor.xfdm.core.ui.navigation

import androidx.annotation.DrawableRes
import com.obnetor.xfdm.core.ui.R

/** The shell's top-level tabs, in the order the navigation bar and rail show them. */
enum class XfdmTab(
    val label: String,
    @DrawableRes val icon: Int,
) {
    Home("首页", R.drawable.ic_mc_home),
    Discover("发现", R.drawable.ic_mc_explore),
    Rank("排行", R.drawable.ic_mc_trophy),
    Schedule("时间表", R.drawable.ic_mc_calendar_month),
    Profile("我的", R.drawable.ic_mc_person),
}

package com.obnetor.xfdm.core.ui.navigation

import androidx.annotation.DrawableRes
import com.obnetor.xfdm.core.ui.R

/**
 * The shell's top-level tabs. Bars and rail list them in declaration order.
 */
enum class XfdmTab(
    val label: String,
    @DrawableRes val icon: Int,
) {
    Home("首页", R.drawable.ic_mc_home),
    Rank("排行", R.drawable.ic_mc_trophy),
    Discover("发现", R.drawable.ic_mc_explore),
    Schedule("时间表", R.drawable.ic_mc_schedule),
    Profile("我的", R.drawable.ic_mc_person),
}

/*
 * Builds per-project storage keys, and a settings store over the application's private shared
 * preferences file named after its package.
 */
package com.obnetor.xfdm.core.network

import android.content.Context
import com.russhwolf.settings.Settings
import com.russhwolf.settings.SharedPreferencesSettings

object SessionSettingsFactory {
  fun storageKey(supabaseUrl: String, suffix: String): String {
    val projectRef =
      supabaseUrl.removeSuffix("/").replace('/', '-').replace('.', '-')
    return "sb-$projectRef-$suffix"
  }

  fun createSettings(context: Context): Settings {
    val application = context.applicationContext
    return SharedPreferencesSettings(
      application.getSharedPreferences("${application.packageName}_preferences", Context.MODE_PRIVATE)
    )
  }
}

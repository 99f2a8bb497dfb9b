package app.image.format

import android.content.ContentResolver
import coil3.f0_2
import coil3.request.l_2
import coil3.util.b0_2

class AndroidResourceKeyer : Formatter {

  override fun format(data: Any, options: l_2): String? {
    return keyFor(data as f0_2, options)
  }

  /** Keys `android.resource` data by the data and the current resources configuration. */
  fun keyFor(data: f0_2, options: l_2): String? {
    if (data.c() == ContentResolver.SCHEME_ANDROID_RESOURCE) {
      // The same resource can resolve differently per configuration, so the key changes when the
      // configuration does.
      val config = b0_2.d(options.context.resources.configuration)
      return "$data:$config"
    }

    return null
  }
}

/*
 * Builds a cache key for file data by appending the file's last-modified time from its path
 * metadata, so an edited file gets a new key.
 */
package app.image.format

import coil3.f0_2
import coil3.g0_2
import coil3.request.f
import coil3.request.l_2
import coil3.util.a0_2
import okio.Path.Companion.toPath

/** Appends the last modified time of a file to the data's key. */
class FileLastModifiedKeyer : Formatter {

  override fun format(data: Any, options: l_2): String? {
    return keyFor(data as f0_2, options)
  }

  fun keyFor(data: f0_2, options: l_2): String? {
    if (a0_2.l(data) && f.a(options)) {
      val path = g0_2.d(data)
      if (path != null) {
        val lastModifiedMillis = options.f().metadata(path.toPath()).lastModifiedAtMillis
        // For example, a file modified at 1234 ms gives "<data>-1234".
        return "$data-$lastModifiedMillis"
      }
    }
    return null
  }
}

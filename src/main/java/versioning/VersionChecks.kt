/*
 * Accepts 1.4 and above: 1.3 fails, while 1.4 and 2.0 pass.
 */
package versioning

fun isSupported(version: VersionNumber): Boolean =
    (version.major == 1 && version.minor >= 4) || version.major > 1

val VersionNumber.isCompatible: Boolean
    get() = isSupported(this)

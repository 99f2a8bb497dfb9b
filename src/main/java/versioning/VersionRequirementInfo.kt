/*
 * Turns a stored version requirement into a record: packed version ints become major, minor and
 * patch, the level maps to DeprecationLevel, and the message id resolves through nameResolver.
 */
package versioning

import kotlin.DeprecationLevel
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf.VersionRequirement

class VersionRequirementInfo(
    val version: Version, val kind: VersionRequirement.VersionKind,
    val level: DeprecationLevel, val errorCode: Int?, val message: String?
) {
    /**
     * For example, version 1.4, ERROR, code 5 and message x print as "since 1.4 ERROR error 5: x";
     * null parts are left out.
     */
    override fun toString(): String {
        return "since $version $level" +
                (if (errorCode != null) " error $errorCode" else "") +
                (if (message != null) ": $message" else "")
    }

    data class Version(val major: Int, val minor: Int, val patch: Int) {
        fun asString(): String = if (patch == 0) "$major.$minor" else "$major.$minor.$patch"

        override fun toString(): String = asString()

        companion object {
            // 256 is larger than any field either decoder can produce (at most 255), so it never
            // equals a decoded version.
            val UNSPECIFIED = Version(256, 256, 256)

            fun create(version: Int?, versionFull: Int?): Version =
                when {
                    // Reads three bytes, low byte first: versionFull 0x000A0401 gives 1.4.10. The
                    // full form wins when both forms are present.
                    versionFull != null -> Version(
                        versionFull and 0xFF,
                        (versionFull shr 8) and 0xFF,
                        (versionFull shr 16) and 0xFF
                    )
                    // Bits 0-2 hold major, bits 3-6 minor, and bits 7-13 patch: version 33 gives
                    // 1.4, because a patch of 0 is dropped when printed.
                    version != null -> Version(version and 0x7, (version shr 3) and 0xF, (version shr 7) and 0x7F)
                    else -> UNSPECIFIED
                }
        }
    }

    companion object {
        fun create(id: Int, nameResolver: CompositeClient, table: RequirementTable): VersionRequirementInfo? {
            // An unknown id returns null instead of failing.
            val proto = table.getRequirement(id) ?: return null

            val version = Version.create(
                if (proto.hasVersion()) proto.version else null,
                if (proto.hasVersionFull()) proto.versionFull else null
            )

            val level = when (proto.level!!) {
                VersionRequirement.Level.WARNING -> DeprecationLevel.WARNING
                VersionRequirement.Level.ERROR -> DeprecationLevel.ERROR
                VersionRequirement.Level.HIDDEN -> DeprecationLevel.HIDDEN
            }
            val errorCode = if (proto.hasErrorCode()) proto.errorCode else null
            val message = if (proto.hasMessage()) nameResolver.getString(proto.message) else null

            return VersionRequirementInfo(version, proto.versionKind, level, errorCode, message)
        }
    }
}

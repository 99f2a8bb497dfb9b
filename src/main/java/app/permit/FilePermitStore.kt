/*
 * Keeps one permit record per account as a line-based ASCII text file named from the validated
 * account id. writePermit turns a record into a "v1" header followed by key=value lines, writes
 * them to a sibling .tmp file, syncs that file to disk and renames it over the target. readPermit
 * reads the file back through parsePermit, which returns null for any malformed content, and a
 * null result is reported as Missing. The four time-anchor keys must appear together or not at
 * all.
 */
package app.permit

import adfree.TrustedTimeAnchor
import java.io.File
import java.io.IOException
import java.util.Base64

/** File-backed store for one permit record per account; writes replace the file atomically. */
internal class FilePermitStore(
    private val directory: File
) : AdFreeLocalStore {
    override suspend fun readPermit(accountId: String): LocalPermitResult {
        // An account id that fails PERMIT_ID_PATTERN throws IllegalArgumentException here, before
        // the try, so it is never turned into ReadFailed.
        val file = permitFile(accountId)
        return try {
            if (!file.exists()) {
                LocalPermitResult.Missing
            } else {
                parsePermit(file.readText(Charsets.US_ASCII))?.let(LocalPermitResult::Found)
                    ?: LocalPermitResult.Missing
            }
        } catch (e: IOException) {
            LocalPermitResult.ReadFailed
        } catch (e: SecurityException) {
            LocalPermitResult.ReadFailed
        }
    }

    override suspend fun writePermit(accountId: String, record: StoredAdFreePermitRecord) {
        val file = permitFile(accountId)
        // The result of mkdirs is ignored, so a directory that cannot be created shows up as an
        // exception when the temporary file is opened.
        directory.mkdirs()
        val serialized = serializePermit(record)
        val temporary = File(directory, "${file.name}.tmp")
        temporary.outputStream().use { output ->
            output.write(serialized.toByteArray(Charsets.US_ASCII))
            output.flush()
            // Syncing forces the bytes to storage before the rename, so the renamed file does not
            // point at unwritten data.
            output.fd.sync()
        }
        // renameTo reports failure by returning false rather than throwing, so the leftover
        // temporary file is removed before the error is raised.
        if (!temporary.renameTo(file)) {
            temporary.delete()
            throw IOException("Failed to atomically replace $accountId permit record")
        }
    }

    override suspend fun deletePermit(accountId: String) {
        val file = permitFile(accountId)
        file.delete()
        // Also removes a temporary file left behind by an interrupted write.
        File(directory, "${file.name}.tmp").delete()
    }

    private fun serializePermit(record: StoredAdFreePermitRecord): String {
        require(record.permit.isNotEmpty()) { "Permit must not be empty" }
        // A newline would split the permit across lines and break the key=value format when the
        // file is read back.
        require('\n' !in record.permit) { "Permit must be a single line" }
        val lines = mutableListOf("v1")
        lines += "permit=${record.permit}"
        record.anchor?.let { anchor ->
            lines += "issued_at=${anchor.serverIssuedAtEpochSeconds}"
            lines += "elapsed=${anchor.elapsedRealtimeMillis}"
            lines += "wall=${anchor.wallClockEpochSeconds}"
            lines += "boot=${encodeBootToken(anchor.bootMarker)}"
        }
        record.highestTrustedEpochSeconds?.let { lines += "highest_trusted=$it" }
        // A record without an anchor, with permit abc and highest 5, becomes
        // "v1\npermit=abc\nhighest_trusted=5\n".
        return lines.joinToString(separator = "\n", postfix = "\n")
    }

    /**
     * runCatching turns any thrown exception into null, and each bare return null inside the
     * inline lambdas returns from parsePermit itself.
     */
    private fun parsePermit(text: String): StoredAdFreePermitRecord? = runCatching {
        // Dropping empty strings makes the trailing newline and any blank lines harmless.
        val lines = text.split('\n').filter(String::isNotEmpty)
        if (lines.firstOrNull() != "v1") return null
        val values = buildMap {
            lines.drop(1).forEach { line ->
                val separator = line.indexOf('=')
                // Rejects lines with no '=' or an empty key; only the first '=' splits, so a value
                // may itself contain '='.
                if (separator <= 0) return null
                val key = line.substring(0, separator)
                if (key !in KNOWN_KEYS) return null
                // Duplicate keys make the record invalid.
                if (put(key, line.substring(separator + 1)) != null) return null
            }
        }
        val permit = values["permit"]?.takeIf(String::isNotEmpty) ?: return null
        val anchorKeys = listOf("issued_at", "elapsed", "wall", "boot")
        val anchorCount = anchorKeys.count(values::containsKey)
        // A record with issued_at and elapsed but no wall or boot gives anchorCount 2 and is
        // rejected.
        if (anchorCount != 0 && anchorCount != anchorKeys.size) return null
        val anchor = if (anchorCount == 0) {
            null
        } else {
            TrustedTimeAnchor(
                serverIssuedAtEpochSeconds = values.getValue("issued_at").toLongOrNull() ?: return null,
                elapsedRealtimeMillis = values.getValue("elapsed").toLongOrNull() ?: return null,
                wallClockEpochSeconds = values.getValue("wall").toLongOrNull() ?: return null,
                bootMarker = values.getValue("boot").let { token ->
                    // An empty token stands for a missing boot marker.
                    if (token.isEmpty()) {
                        null
                    } else {
                        if (!token.startsWith("b:")) return null
                        val bytes = runCatching {
                            Base64.getUrlDecoder().decode(token.removePrefix("b:"))
                        }.getOrNull() ?: return null
                        String(bytes, Charsets.UTF_8)
                    }
                }
            )
        }
        val highest = values["highest_trusted"]?.let { raw ->
            raw.toLongOrNull()?.takeIf { it > 0L } ?: return null
        }
        StoredAdFreePermitRecord(permit, anchor, highest)
    }.getOrNull()

    private fun encodeBootToken(bootMarker: String?): String =
        if (bootMarker == null) "" else {
            "b:" + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(bootMarker.toByteArray(Charsets.UTF_8))
        }

    private fun permitFile(accountId: String): File {
        require(PERMIT_ID_PATTERN.matches(accountId)) { "Account id is not usable as a file name" }
        return File(directory, "adfree_permit_$accountId.txt")
    }

    private companion object {
        /**
         * Allows 1 to 64 ASCII letters, digits or hyphens, so an id cannot add path separators to
         * the file name.
         */
        val PERMIT_ID_PATTERN = Regex("^[A-Za-z0-9-]{1,64}$")
        val KNOWN_KEYS = setOf(
            "permit",
            "issued_at",
            "elapsed",
            "wall",
            "boot",
            "highest_trusted"
        )
    }
}

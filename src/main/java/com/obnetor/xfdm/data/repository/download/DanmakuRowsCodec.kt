/*
 * Turns a list of danmaku rows into a versioned JSON byte payload and back. Both directions
 * enforce the same limits on row count, text length and payload size. encodeRows sorts rows by
 * time and then id before writing, and decodeRows sorts again after reading, so callers get
 * time-ordered rows whichever side produced the bytes. The source is not written, so every decoded
 * row is tagged Own.
 */
package com.obnetor.xfdm.data.repository.download

import app.brasanex.DanmakuRow
import com.obnetor.xfdm.domain.model.play.DanmakuMode
import com.obnetor.xfdm.domain.model.play.DanmakuSource
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.util.Locale

object DanmakuRowsCodec {
    private val JSON = Json { encodeDefaults = false }

    fun encodeRows(rows: List<DanmakuRow>): ByteArray {
        // Limits are checked before any JSON is built, so an oversized list throws
        // IllegalArgumentException instead of producing a payload. Text length counts UTF-16
        // chars, not bytes.
        require(rows.size <= MAX_ROWS)
        require(rows.all { it.text.length <= MAX_TEXT_CHARS })
        val payload = buildJsonObject {
            put("schema_version", SCHEMA_VERSION)
            put("rows", buildJsonArray {
                // Example: rows at (500 ms, id 2), (500 ms, id 1) and (100 ms, id 9) are written
                // in the order 9, 1, 2.
                rows.sortedWith(compareBy<DanmakuRow> { it.timeMs }.thenBy { it.id }).forEach { row ->
                    add(buildJsonObject {
                        put("id", row.id)
                        put("time_ms", row.timeMs)
                        put("text", row.text)
                        row.color?.let { put("color", it) }
                        put("mode", row.mode.name.lowercase(Locale.ROOT))
                    })
                }
            })
        }
        // The byte cap can only be checked after serializing, because escaping and multibyte text
        // make the size unknown until then.
        return payload.toString().toByteArray().also { require(it.size <= MAX_PAYLOAD_BYTES) }
    }

    fun decodeRows(bytes: ByteArray): List<DanmakuRow> {
        require(bytes.size <= MAX_PAYLOAD_BYTES)
        val root = JSON.parseToJsonElement(String(bytes)).jsonObject
        // A missing or different schema_version throws rather than guessing at the layout.
        require(root["schema_version"]?.jsonPrimitive?.intOrNull == SCHEMA_VERSION)
        val array = requireNotNull(root["rows"]).jsonArray
        require(array.size <= MAX_ROWS)
        return array.map { item ->
            val obj = item.jsonObject
            val text = requireNotNull(obj["text"]?.jsonPrimitive?.contentOrNull)
            require(text.length <= MAX_TEXT_CHARS)
            DanmakuRow(
                id = requireNotNull(obj["id"]?.jsonPrimitive?.longOrNull),
                timeMs = requireNotNull(obj["time_ms"]?.jsonPrimitive?.longOrNull).coerceAtLeast(0),
                text = text,
                color = obj["color"]?.jsonPrimitive?.contentOrNull,
                mode = when (obj["mode"]?.jsonPrimitive?.contentOrNull) {
                    "top" -> DanmakuMode.Top
                    "bottom" -> DanmakuMode.Bottom
                    else -> DanmakuMode.Scroll
                },
                source = DanmakuSource.Own,
            )
        }.sortedWith(compareBy<DanmakuRow> { it.timeMs }.thenBy { it.id })
    }

    private const val SCHEMA_VERSION: Int = 1
    private const val MAX_ROWS: Int = 8_000
    private const val MAX_TEXT_CHARS: Int = 500
    /**
     * 8 shl 20 is 8,388,608 bytes.
     */
    private const val MAX_PAYLOAD_BYTES: Int = 8 shl 20
}

/*
 * Stores danmaku fetched through an external mapping as a versioned JSON snapshot and reads it
 * back for offline use. encodeFetch validates and samples the rows, then shrinks the sample until
 * the encoding fits under 8 MiB, calling encodeExternal for each attempt. decodeExternal reverses
 * the format, skipping malformed or invalid rows instead of failing, and samples the result again.
 * Both directions filter rows with isValidRow.
 */
package com.obnetor.xfdm.data.repository.download

import app.brasanex.DanmakuRow
import com.obnetor.xfdm.domain.model.play.DanmakuMode
import com.obnetor.xfdm.domain.model.play.DanmakuSource
import com.obnetor.xfdm.data.repository.play.DanmakuSampler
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

object ExternalDanmakuCodec {
    /**
     * Serialize a fetch result.
     *
     * An unavailable mapping is written as an empty snapshot. Loaded rows are filtered, sampled and
     * then sampled down by halves until the payload fits the size cap; after 16 attempts no rows
     * are kept.
     */
    fun encodeFetch(
        fetch: MappingResult,
        fetchedAt: Long,
    ): ByteArray = when (fetch) {
        // The unavailable case is still written as a full snapshot with an empty rows array and a
        // null episode id. decodeExternal returns an empty list for it without reading rows.
        MappingResult.MappingUnavailable ->
            encodeExternal(status = "unavailable", dandanEpisodeId = null, fetchedAt = fetchedAt, rows = emptyList())
        is MappingResult.Loaded -> {
            val valid = fetch.rows.filter(::isValidRow)
            var attempts = 0
            var sampled = DanmakuSampler.sample(valid)
            var bytes = encodeExternal("loaded", fetch.dandanEpisodeId, fetchedAt, sampled)
            // Each retry asks the sampler for half the previous sample's size, at least 1, drawn
            // again from all valid rows rather than from the last sample. For example, 10,000
            // sampled rows lead to requests of 5,000 and then 2,500. The loop stops once the bytes
            // fit or the sample is empty.
            while (bytes.size > 8 shl 20 && sampled.isNotEmpty()) {
                sampled = if (++attempts > 16) {
                    emptyList()
                } else {
                    DanmakuSampler.sample(valid, (sampled.size / 2).coerceAtLeast(1))
                }
                bytes = encodeExternal("loaded", fetch.dandanEpisodeId, fetchedAt, sampled)
            }
            bytes
        }
    }

    fun decodeExternal(bytes: ByteArray): List<DanmakuRow> {
        // The same 8 MiB cap that encodeFetch targets is checked before parsing.
        require(bytes.size <= 8 shl 20)
        val root = Json.parseToJsonElement(String(bytes)).jsonObject
        // A wrong version or kind throws. A status other than unavailable or loaded also throws,
        // while unavailable returns no rows without touching the array.
        require(root["schema_version"]?.jsonPrimitive?.intOrNull == 1)
        require(root["kind"]?.jsonPrimitive?.contentOrNull == "external")
        val status = root["status"]?.jsonPrimitive?.contentOrNull
        if (status == "unavailable") return emptyList()
        require(status == "loaded") { "offline_external_danmaku_status" }
        val rows = requireNotNull(root["rows"]).jsonArray
        return rows.mapNotNull { item ->
            val obj = item.jsonObject
            // Unlike DanmakuRowsCodec, a row missing its id, time or text is dropped rather than
            // failing the whole payload.
            val id = obj["id"]?.jsonPrimitive?.longOrNull ?: return@mapNotNull null
            val time = obj["time_ms"]?.jsonPrimitive?.longOrNull ?: return@mapNotNull null
            val text = obj["text"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            val row = DanmakuRow(
                id = id,
                timeMs = time,
                text = text,
                color = obj["color"]?.jsonPrimitive?.contentOrNull,
                mode = when (obj["mode"]?.jsonPrimitive?.contentOrNull) {
                    "top" -> DanmakuMode.Top
                    "bottom" -> DanmakuMode.Bottom
                    else -> DanmakuMode.Scroll
                },
                source = DanmakuSource.External,
            )
            // Decoded rows are validated again, so a negative time or overlong text is dropped
            // here instead of clamped. The rows that pass are then sampled again.
            row.takeIf(::isValidRow)
        }.let(DanmakuSampler::sample)
    }

    fun encodeExternal(
        status: String,
        dandanEpisodeId: Long?,
        fetchedAt: Long,
        rows: List<DanmakuRow>,
    ): ByteArray = buildJsonObject {
        put("schema_version", 1)
        put("kind", "external")
        put("status", status)
        // A null episode id is written as JSON null, so the key is always present.
        put("dandan_episode_id", dandanEpisodeId)
        put("fetched_at", fetchedAt)
        put("rows", buildJsonArray {
            // Rows are written in the order given, without sorting or size checks. encodeFetch
            // applies the size cap.
            rows.forEach { row ->
                add(buildJsonObject {
                    put("id", row.id)
                    put("time_ms", row.timeMs)
                    put("text", row.text)
                    row.color?.let { put("color", it) }
                    put("mode", row.mode.name.lowercase(Locale.ROOT))
                })
            }
        })
    }.toString().toByteArray()

    /**
     * A row is valid only with a negative id, a non-negative time and non-blank text of at most
     * 500 chars. For example, a row with id 5 fails even when its text is good.
     */
    fun isValidRow(row: DanmakuRow): Boolean = row.id < 0L &&
        row.timeMs >= 0L &&
        row.text.isNotBlank() &&
        row.text.length <= 500
}

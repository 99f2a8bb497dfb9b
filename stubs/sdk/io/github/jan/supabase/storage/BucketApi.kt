// Stand-in for supabase-kt storage-kt 2.x (see Storage.kt): the bucket calls the app makes, sent to /storage/v1.
@file:OptIn(SupabaseInternal::class)

package io.github.jan.supabase.storage

import io.github.jan.supabase.annotations.SupabaseInternal
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.defaultForFilePath
import io.ktor.http.encodeURLPath
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class BucketApi internal constructor(val bucketId: String, private val storage: Storage) {

    /**
     * Uploads [data] to [path] (`POST /object/<bucket>/<path>`, `x-upsert`); returns the object key the
     * server answers with. An existing object without [upsert] is refused (409), thrown as a RestException.
     */
    suspend fun upload(path: String, data: ByteArray, upsert: Boolean = false): String {
        val response = storage.api.post("object/$bucketId/${path.encodeURLPath()}") {
            header("x-upsert", upsert.toString())
            contentType(ContentType.defaultForFilePath(path))
            setBody(data)
        }
        val body = response.bodyAsText()
        val key = runCatching { Json.parseToJsonElement(body) as? kotlinx.serialization.json.JsonObject }.getOrNull()
            ?.get("Key") as? JsonPrimitive
        return key?.content ?: "$bucketId/$path"
    }

    /** Deletes the objects at [paths] (`DELETE /object/<bucket>` with `{"prefixes": [...]}`). */
    suspend fun delete(paths: Collection<String>) {
        val body = buildJsonObject { put("prefixes", JsonArray(paths.map(::JsonPrimitive))) }
        storage.api.delete("object/$bucketId") {
            contentType(ContentType.Application.Json)
            setBody(body.toString())
        }
    }

    /** The public URL of [path]: `<url>/storage/v1/object/public/<bucket>/<path>`. */
    fun publicUrl(path: String): String = storage.resolveUrl("object/public/$bucketId/${path.encodeURLPath()}")
}

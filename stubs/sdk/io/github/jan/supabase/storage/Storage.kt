// Stand-in for supabase-kt's Storage plugin (io.github.jan-tennert.supabase:storage-kt 2.x), which no registry
// here serves at 2.x (only 3.x, built on Ktor 3). It is a real plugin with only the members the app calls: it
// uploads, deletes and builds public URLs against the backend's /storage/v1 through the Supabase client's own
// HTTP engine (apikey and the session's bearer token included), like the library does.
@file:OptIn(SupabaseInternal::class)

package io.github.jan.supabase.storage

import io.github.jan.supabase.annotations.SupabaseInternal
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.exceptions.RestException
import io.github.jan.supabase.logging.SupabaseLogger
import io.github.jan.supabase.gotrue.authenticatedSupabaseApi
import io.github.jan.supabase.plugins.MainConfig
import io.github.jan.supabase.plugins.MainPlugin
import io.github.jan.supabase.plugins.SupabasePluginProvider
import io.github.jan.supabase.storage.resumable.MemoryResumableCache
import io.github.jan.supabase.storage.resumable.ResumableCache
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

class Storage(
    override val config: Config,
    override val supabaseClient: SupabaseClient,
) : MainPlugin<Storage.Config> {

    override val apiVersion: Int = API_VERSION
    override val pluginKey: String = key

    internal val api = supabaseClient.authenticatedSupabaseApi(this)

    /** `<url>/storage/v1/<path>`, or under [MainConfig.customUrl] when one is set. */
    override fun resolveUrl(path: String): String {
        val base = config.customUrl ?: "${supabaseClient.supabaseHttpUrl}/storage/v$apiVersion"
        return "${base.trimEnd('/')}/${path.trimStart('/')}"
    }

    /** The storage API answers errors as `{"statusCode", "error", "message"}`. */
    override suspend fun parseErrorResponse(response: HttpResponse): RestException {
        val body = runCatching { Json.parseToJsonElement(response.bodyAsText()).jsonObject }.getOrNull()
        val error = body.text("error") ?: response.status.description
        val message = body.text("message") ?: error
        return RestException(error, response, message)
    }

    /** The bucket [bucketId]. */
    fun from(bucketId: String): BucketApi = BucketApi(bucketId, this)

    class Config : MainConfig() {
        var resumable: Resumable = Resumable()

        /** Where resumable uploads keep their upload URLs (the app makes no resumable uploads). */
        class Resumable {
            var cache: ResumableCache = MemoryResumableCache()
        }
    }

    companion object : SupabasePluginProvider<Config, Storage> {
        const val API_VERSION = 1
        override val key: String = "storage"
        override val logger: SupabaseLogger = SupabaseClient.createLogger("Supabase-Storage")
        override fun createConfig(init: Config.() -> Unit): Config = Config().apply(init)
        override fun create(supabaseClient: SupabaseClient, config: Config): Storage = Storage(config, supabaseClient)
    }
}

/** The installed [Storage] plugin. */
val SupabaseClient.storage: Storage
    get() = pluginManager.getPlugin(Storage)

private fun JsonObject?.text(name: String): String? = (this?.get(name) as? JsonPrimitive)?.content

/*
 * Looks up candidate Supabase hosts through TXT records fetched from a DNS-over-HTTPS JSON
 * endpoint and hands the first non-empty result to SupabaseHostPool. refresh walks the source
 * names in order, fetchTxtHosts makes one request per name on the IO dispatcher, and parseAnswers
 * turns the reply into host strings. A failure at any step yields an empty or null result, so the
 * next source is tried.
 */
package com.obnetor.xfdm.core.network

import com.russhwolf.settings.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton

@Singleton
class SupabaseEndpointRefresher @Inject constructor(
    private val pool: SupabaseHostPool,
    private val okHttpClient: Provider<OkHttpClient>,
    private val settings: Settings
) {
    companion object {
        /**
         * Splits a comma list, trims each entry and drops blanks, so "a, ,b," gives [a, b].
         */
        fun splitHosts(raw: String): List<String> = raw.split(',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }

        fun parseAnswers(json: String): List<String> {
            // Malformed JSON, a non-object root or a missing Answer array all give an empty list
            // instead of throwing.
            val root = runCatching { Json.parseToJsonElement(json) as? JsonObject }.getOrNull() ?: return emptyList()
            val answers = root["Answer"]?.jsonArray ?: return emptyList()
            return answers.flatMap { answer ->
                runCatching {
                    val payloadRaw = answer.jsonObject["data"]?.jsonPrimitive?.content
                        ?.trim()
                        ?.trim(*charArrayOf())
                        ?: return@runCatching emptyList()
                    val tokens = payloadRaw.split(*charArrayOf()).map { it.trim() }
                    // An answer contributes its tokens after the first only when the first token
                    // is empty; otherwise, or if any step throws, it contributes nothing.
                    if (tokens.firstOrNull() != "") {
                        emptyList()
                    } else {
                        tokens.drop(1)
                    }
                }.getOrDefault(emptyList())
            }
        }
    }

    /**
     * Stops at the first source that resolves to hosts; if every source fails, the pool and stored
     * list are left unchanged.
     */
    suspend fun refresh() {
        val sourceHosts = splitHosts("api-endpoints.service-one.example,sb-endpoints.service-two.example,api-endpoints.service-three.example")

        for (source in sourceHosts) {
            val resolvedHosts = fetchTxtHosts(source).orEmpty()
            if (resolvedHosts.isNotEmpty()) {
                pool.updateRemoteHosts(resolvedHosts)
                // Stored as a comma list, the same shape splitHosts parses.
                settings.putString("supabase_endpoint_remote_list", resolvedHosts.joinToString(","))
                return
            }
        }
    }

    private suspend fun fetchTxtHosts(source: String): List<String>? = withContext(Dispatchers.IO) {
        runCatching {
            // Uses the module's base URL only when it is overridden, otherwise the public
            // resolver.
            val request = Request.Builder()
                .url("${SupabaseNetworkModule.baseUrl.takeIf { SupabaseNetworkModule.isOverridden } ?: "https://dns.alidns.com"}/resolve?name=$source&type=TXT")
                .header("accept", "application/dns-json")
                .build()
            val body = okHttpClient.get()
                .newCall(request)
                .execute()
                .use { response ->
                    if (!response.isSuccessful) {
                        // A non-2xx reply makes fetchTxtHosts return null, the same as an
                        // exception.
                        return@runCatching null
                    }
                    response.body?.string().orEmpty()
                }

            parseAnswers(body)
        }.getOrNull()
    }
}

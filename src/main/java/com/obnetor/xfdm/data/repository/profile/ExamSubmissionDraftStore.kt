/*
 * Persists an in-progress exam question submission draft and an idempotency key for sending it,
 * each as a JSON string under its own Preferences DataStore key. Drafts pass through the private
 * DraftJson mirror, which pads or trims option texts to four when loading. obtainSubmissionKey
 * reuses the stored key while the draft's fingerprint is unchanged, and otherwise generates and
 * stores a fresh UUID, so repeated sends of identical content carry the same key. Clearing the
 * draft and clearing the key are independent calls.
 */
package com.obnetor.xfdm.data.repository.profile

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import app.profile.ExamSubmissionDraft
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Singleton
class ExamSubmissionDraftStore @Inject constructor(
    private val dataStore: DataStore<Preferences>,
) {
    /**
     * Ignoring unknown keys lets records holding extra fields still decode; any other decode
     * failure is turned into null by the callers.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun clearDraft() {
        dataStore.edit { prefs ->
            prefs.remove(draftKey)
        }
    }

    suspend fun clearIdempotency() {
        dataStore.edit { prefs ->
            prefs.remove(idempotencyKey)
        }
    }

    suspend fun loadDraft(): ExamSubmissionDraft? {
        // Malformed stored JSON is treated the same as having no draft.
        val raw = dataStore.data.first()[draftKey] ?: return null
        return runCatching { json.decodeFromString(DraftJson.serializer(), raw).toDomain() }.getOrNull()
    }

    suspend fun obtainSubmissionKey(draft: ExamSubmissionDraft): String {
        val fingerprint = computeFingerprint(draft)
        val raw = dataStore.data.first()[idempotencyKey]
        val stored = raw?.let { runCatching { json.decodeFromString(IdempotencyJson.serializer(), it) }.getOrNull() }
        // A blank stored key or an undecodable record falls through to generating a new key.
        if (stored != null && stored.payloadFingerprint == fingerprint && stored.key.isNotBlank()) {
            return stored.key
        }

        // The new record overwrites the old one, so editing the draft discards the previous key.
        return UUID.randomUUID().toString().also { newKey ->
            dataStore.edit { prefs ->
                prefs[idempotencyKey] = json.encodeToString(
                    IdempotencyJson.serializer(),
                    IdempotencyJson(key = newKey, payloadFingerprint = fingerprint),
                )
            }
        }
    }

    suspend fun saveDraft(draft: ExamSubmissionDraft) {
        dataStore.edit { prefs ->
            prefs[draftKey] = json.encodeToString(
                DraftJson.serializer(),
                DraftJson.fromDomain(draft),
            )
        }
    }

    // Fields are joined with the ASCII unit/record separators so that their boundaries stay unambiguous.
    fun computeFingerprint(draft: ExamSubmissionDraft): String {
        // Trimming means whitespace-only edits to body, explanation or note keep the same key;
        // showContributor is left out, so toggling it also keeps the key.
        val normalized = buildList {
            add(draft.body.trim())
            add(ExamSubmissionDraft.buildOptions(draft.optionTexts).joinToString("\u001F") { it.text })
            add(draft.correctOption)
            add(draft.explanation.trim())
            add(draft.submitterNote.trim())
        }.joinToString("\u001E")
        // The fingerprint is the normalized text itself, not a hash, so it is stored in full.
        return normalized
    }

    companion object {
        /**
         * Renaming either key would leave existing stored values unread.
         */
        private val draftKey = stringPreferencesKey("exam_question_submission_draft_v1")
        private val idempotencyKey = stringPreferencesKey("exam_question_submission_idempotency_v1")
    }

    @Serializable
    private data class DraftJson(
        val body: String = "",
        val optionTexts: List<String> = List(4) { "" },
        val correctOption: String = "A",
        val explanation: String = "",
        val submitterNote: String = "",
        val showContributor: Boolean = false,
    ) {
        fun toDomain(): ExamSubmissionDraft {
            // For example, ["a","b"] loads as ["a","b","",""], and six stored texts load as the
            // first four.
            val normalizedTexts = optionTexts.take(4).let { texts ->
                (texts + List(4 - texts.size) { "" }).take(4)
            }
            return ExamSubmissionDraft(
                body = body,
                optionTexts = normalizedTexts,
                correctOption = correctOption,
                explanation = explanation,
                submitterNote = submitterNote,
                showContributor = showContributor,
            )
        }

        companion object {
            /**
             * Fewer than four options are saved as they are and padded on load.
             */
            fun fromDomain(draft: ExamSubmissionDraft): DraftJson =
                DraftJson(
                    body = draft.body,
                    optionTexts = draft.optionTexts.take(4),
                    correctOption = draft.correctOption,
                    explanation = draft.explanation,
                    submitterNote = draft.submitterNote,
                    showContributor = draft.showContributor,
                )
        }
    }

    @Serializable
    private data class IdempotencyJson(
        val key: String,
        val payloadFingerprint: String,
    )
}

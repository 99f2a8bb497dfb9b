/*
 * Lets Compose saveable state keep a nullable ProductFeedbackPrefill as a positional list. save
 * writes fixed indices and restore reads the same ones back, so both sides must change together.
 */
package com.obnetor.xfdm.feature.profile

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import com.obnetor.xfdm.domain.model.feedback.ProductIssueArea
import com.obnetor.xfdm.domain.model.feedback.ProductIssueType
import app.feedback.ProductFeedbackEpisodeRefs

internal val productFeedbackSaver: Saver<ProductFeedbackPrefill?, Any> = listSaver(
    save = { prefill ->
        if (prefill == null) {
            // An empty list is the marker that restore turns back into null.
            emptyList()
        } else {
            // The order is title, details, area code, type code, anime id, episode id, player
            // code; missing episode refs are written as 0L, 0L and "", so a non-null prefill
            // always yields seven items.
            listOf(
                prefill.title,
                prefill.details,
                prefill.area.code,
                prefill.type.code,
                prefill.episodeRefs?.animeId ?: 0L,
                prefill.episodeRefs?.episodeId ?: 0L,
                prefill.episodeRefs?.playerCode.orEmpty()
            )
        }
    },
    restore = { saved ->
        if (saved.isEmpty()) {
            null
        } else {
            // first throws if no entry has the saved code, so restoring a code that no longer
            // exists fails instead of falling back.
            val issueArea = ProductIssueArea.entries.first { it.code == saved[2] }
            val issueType = ProductIssueType.entries.first { it.code == saved[3] }
            ProductFeedbackPrefill(
                title = saved[0] as String,
                details = saved[1] as String,
                area = issueArea,
                type = issueType,
                episodeRefs = if (saved.size < 7) {
                    // save always writes seven items for a non-null prefill, so this branch
                    // applies only to a shorter list.
                    null
                } else {
                    // The 0L/"" placeholders are not mapped back to null here; the rebuilt refs
                    // are passed through normalize() as they are.
                    ProductFeedbackEpisodeRefs(
                        animeId = saved[4] as Long,
                        episodeId = saved[5] as Long,
                        playerCode = saved[6] as String
                    ).normalize()
                }
            )
        }
    }
)

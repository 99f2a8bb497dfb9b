/*
 * Pairs optional episode references with the draft details text for feedback.
 */
package com.obnetor.xfdm.feature.play

import app.feedback.ProductFeedbackEpisodeRefs

data class PlayProductFeedbackRequest(val episodeRefs: ProductFeedbackEpisodeRefs?, val detailsDraft: String)

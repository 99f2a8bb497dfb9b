/*
 * Names an episode to play, with an optional source and resume position.
 */
package com.obnetor.appupdate

data class XfdmPlayTarget(
    val animeId: Long,
    val episodeId: Long,
    val sourceCode: String?,
    val resumePositionMs: Long?,
    val autoResume: Boolean,
)

/*
 * Keeps at most one submit payload in a field: save overwrites it, load returns it or null, and
 * clear empties it.
 */
package com.obnetor.xfdm.feature.play

import app.brasanex.SubmitBrasaNexInput

/** 仅保存在内存中。 */
internal class InMemoryDanmakuPayloadStore : PlaybackStore {
    private var payload: SubmitBrasaNexInput? = null
    override fun load(): SubmitBrasaNexInput? = payload
    override fun save(input: SubmitBrasaNexInput) { payload = input }
    override fun clear() { payload = null }
}

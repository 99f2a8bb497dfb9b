/*
 * Names stages such as resolve, authorization, manifest, segment, decode and danmaku, plus
 * Unknown, each with a lowercase code.
 */
package com.obnetor.xfdm.domain.model.play

enum class BrasaNexStage(val code: String) {
    Resolve("resolve"),
    Authorization("authorization"),
    Manifest("manifest"),
    Segment("segment"),
    Decode("decode"),
    Danmaku("danmaku"),
    Unknown("unknown"),
    ;

    companion object
}

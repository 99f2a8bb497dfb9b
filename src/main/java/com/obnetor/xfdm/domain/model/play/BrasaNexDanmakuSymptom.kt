/*
 * Lists danmaku problem symptoms, each paired with a lowercase snake_case code string.
 */
package com.obnetor.xfdm.domain.model.play

enum class BrasaNexDanmakuSymptom(val code: String) {
    Missing("missing"),
    WrongEpisode("wrong_episode"),
    OutOfSync("out_of_sync"),
    Other("other"),
    ;

    companion object
}

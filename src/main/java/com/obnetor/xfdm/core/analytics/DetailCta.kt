/*
 * Lists detail-screen call-to-action values, each with a snake_case wire string.
 */
package com.obnetor.xfdm.core.analytics

enum class DetailCta(val wireValue: String) {
    Play("play"),
    Favorite("favorite"),
    RelatedAnime("related_anime")
}

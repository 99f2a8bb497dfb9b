/*
 * Models home feed entries as either a recommended anime card or an ad, each with a string key;
 * equality and hashing use only the wrapped value.
 */
package com.obnetor.xfdm.feature.home.components

import app.home.HomeAd
import app.home.HomeAnimeCard

sealed interface HomeFeedItem {
    val key: String

    class Recommendation(
        val anime: HomeAnimeCard
    ) : HomeFeedItem {
        /**
         * The prefix keeps an anime key from colliding with an ad key that has the same id.
         */
        override val key: String = "anime:${anime.id}"

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Recommendation) return false
            if (anime != other.anime) return false

            return true
        }

        override fun hashCode(): Int {
            return anime.hashCode()
        }

        override fun toString(): String {
            return "Recommendation(anime=$anime)"
        }
    }

    class Advertisement(
        val ad: HomeAd
    ) : HomeFeedItem {
        /**
         * Row and column join the id, so one ad id at two positions yields two keys, e.g.
         * ad:7:2:3.
         */
        override val key: String = "ad:${ad.id}:${ad.rowNo}:${ad.columnNo}"

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Advertisement) return false
            if (ad != other.ad) return false

            return true
        }

        override fun hashCode(): Int {
            return ad.hashCode()
        }

        override fun toString(): String {
            return "Advertisement(ad=$ad)"
        }
    }
}

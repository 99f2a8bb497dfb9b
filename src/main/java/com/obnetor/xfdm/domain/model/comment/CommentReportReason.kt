/*
 * Pairs each of nine report reasons with a lowercase string code.
 */
package com.obnetor.xfdm.domain.model.comment

/**
 * Each code is the lowercase entry name, e.g. Spam has code "spam".
 */
enum class CommentReportReason(val code: String) {
    Illegal("illegal"),
    Political("political"),
    Sexual("sexual"),
    Harassment("harassment"),
    Flamebait("flamebait"),
    Insult("insult"),
    Spam("spam"),
    Other("other"),
    Vent("vent")
}

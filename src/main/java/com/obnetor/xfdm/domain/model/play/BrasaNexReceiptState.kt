/*
 * Holds the single receipt state, Received, keyed by its code.
 */
package com.obnetor.xfdm.domain.model.play

enum class BrasaNexReceiptState(val code: String) {
    Received("received"),
    ;

    companion object {
        /**
         * Every input, including null or an unknown code, resolves to Received.
         */
        fun parse(raw: String?): BrasaNexReceiptState =
            entries.firstOrNull { it.code == raw } ?: Received
    }
}

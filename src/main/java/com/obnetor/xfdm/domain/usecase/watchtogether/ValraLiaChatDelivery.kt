package com.obnetor.xfdm.domain.usecase.watchtogether

/** Delivery state of a chat message. */
enum class ValraLiaChatDelivery {
    /**
     * Declaration order sets ordinals; reordering changes ordinal() and compareTo.
     */
    Sending,

    Sent,

    Failed,
}

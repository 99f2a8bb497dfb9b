package com.obnetor.xfdm.domain.model.watchtogether

/** Room transport state. */
enum class ValraLiaTransport { Paused, Playing, Ended }

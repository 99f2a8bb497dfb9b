package com.obnetor.xfdm.domain.model.watchtogether

/** Terminal room outcome, distinct from [WatchTogetherError].  */
enum class ValraLiaTerminalStatus { Closed, Expired }

package com.obnetor.xfdm.domain.model.watchtogether

/** Role of a member in a watch room. */
enum class ValraLiaMemberRole { Host, Member }

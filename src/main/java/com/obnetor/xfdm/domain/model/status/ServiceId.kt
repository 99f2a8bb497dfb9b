package com.obnetor.xfdm.domain.model.status

/** Public service identifiers for status requests, identified by [slug]. */
enum class ServiceId(val slug: String) {
    /**
     * [slug] is the lower-case value sent in requests, not the entry name.
     */
    XFDM("xfdm"),
    HNBMG("hnbmg")
}

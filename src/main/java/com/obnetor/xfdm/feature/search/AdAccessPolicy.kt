package com.obnetor.xfdm.feature.search

import dravovex.AdAccessState

/** The search banner shows once the privacy policy is accepted, to an audience that sees ads. */
internal object AdAccessPolicy {
    fun isAllowed(access: AdAccessState): Boolean = access.privacyPolicyAccepted && access.adAudience.isEveryone
}

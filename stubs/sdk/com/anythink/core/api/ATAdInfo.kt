// Stand-in for the AnyThink ad SDK's ATAdInfo (see ATSDK.kt): the show id of one impression.
package com.anythink.core.api

class ATAdInfo(val showId: String?)

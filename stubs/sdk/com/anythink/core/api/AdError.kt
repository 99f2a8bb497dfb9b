// Stand-in for the AnyThink ad SDK's AdError (see ATSDK.kt): the error code the app classifies.
package com.anythink.core.api

class AdError(val code: String?)

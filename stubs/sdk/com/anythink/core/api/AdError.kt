// Stand-in for the AnyThink (TopOn/Taku) ad SDK, served by no registry here: an ad service is not rebuilt.
// It "loads" a plain placeholder ad for each auto-load placement and "shows" it as a full-screen card,
// calling the listeners as the SDK does. It grants nothing: a reward only reaches the app's own code,
// whose checks (and the server's) still decide.
package com.anythink.core.api

/** Why a load or a show failed: the SDK's error code and a description. */
class AdError(val code: String, val desc: String)

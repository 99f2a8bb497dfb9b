// Stand-in for the AnyThink (TopOn/Taku) ad SDK, served by no registry here: an ad service is not rebuilt.
// It "loads" a plain placeholder ad for each auto-load placement and "shows" it as a full-screen card,
// calling the listeners as the SDK does. It grants nothing: a reward only reaches the app's own code,
// whose checks (and the server's) still decide.
package com.anythink.core.api

/** One impression of an ad; [showId] is unique per show. */
class ATAdInfo(val placementId: String, val showId: String)

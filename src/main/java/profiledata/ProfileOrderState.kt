package profiledata

import app.profile.ProfileOrder
import app.profile.canContinuePayment

/** A pending, unexpired order that still carries its pay URL, so its payment can be continued. */
val ProfileOrder.isPendingWithText: Boolean
    get() = canContinuePayment()

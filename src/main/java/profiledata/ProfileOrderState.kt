package profiledata

import app.profile.ProfileOrder
import com.obnetor.xfdm.domain.model.profile.ProfileOrderStatus

/** A pending order that still carries its pay URL, so its payment can be continued. */
val ProfileOrder.isPendingWithText: Boolean
    get() = status == ProfileOrderStatus.Pending && !payUrl.isNullOrBlank()

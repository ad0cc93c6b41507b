package xyz.garrira.javid.belvirio.feature.discovery

import xyz.garrira.javid.belvirio.domain.model.business.Business

/** A business takes online bookings once it is claimed by its owner and has booking switched on. */
val Business.canBookOnline: Boolean
    get() = isClaimed && bookingEnabled

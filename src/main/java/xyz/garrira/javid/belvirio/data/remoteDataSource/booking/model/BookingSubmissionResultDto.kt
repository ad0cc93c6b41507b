package xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model

import kotlinx.serialization.Serializable

/** Reply to a provider booking; the app reads none of its fields. */
@Serializable
class BookingSubmissionResultDto

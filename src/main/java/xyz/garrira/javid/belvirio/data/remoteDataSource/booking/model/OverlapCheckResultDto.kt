package xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model

import kotlinx.serialization.Serializable

/** The conflict an overlap check found (null data means none); the app reads none of its fields. */
@Serializable
class OverlapCheckResultDto

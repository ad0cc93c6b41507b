package xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model

import kotlinx.serialization.Serializable

/** The signed-in visitor sent with a token; the app reads none of its fields. */
@Serializable
class VisitorDto

package xyz.garrira.javid.belvirio.data.remoteDataSource.booking.model

/**
 * Booking source value for bookings made through this app.
 */
const val BOOKING_SOURCE_APP = "APP"

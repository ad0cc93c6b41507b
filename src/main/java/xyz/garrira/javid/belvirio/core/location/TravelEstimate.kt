package xyz.garrira.javid.belvirio.core.location

import kotlin.math.roundToInt

import xyz.garrira.javid.belvirio.feature.discovery.toPersianDigits

const val ROAD_FACTOR = 1.35   // detour factor from straight-line to road distance
const val CITY_SPEED_KMH = 25.0 // average drivable speed in city traffic
const val DRIVE_MARGIN_MINUTES = 10 // ± window around the center

/**
 * Estimate driving distance & time from the user to a destination. Approximates road routing by
 * multiplying straight-line distance by a detour factor, then divides the city-traffic average
 * speed. Result is rounded to the nearest 5 minutes and given a ± the drive margin window.
 */
fun driveEstimate(straightKm: Double): DriveEstimate {
    val kmRoad = straightKm * ROAD_FACTOR
    // Example: 10 km straight is 13.5 km by road, 32.4 min, rounded to 30, shown as 20 to 40.
    val minutesCenter = (kmRoad / CITY_SPEED_KMH) * 60.0
    // Zero distance still yields a 5-minute center.
    val rounded = roundToFive(minutesCenter).coerceAtLeast(5)
    // Lower bound never drops below 5, so 0 km gives 5 to 15.
    val min = (rounded - DRIVE_MARGIN_MINUTES).coerceAtLeast(5)
    val max = rounded + DRIVE_MARGIN_MINUTES
    return DriveEstimate(kmRoad, min, max)
}

private fun roundToFive(minutes: Double): Int {
    return (minutes / 5.0).roundToInt() * 5
}

/** Persian label like "حدود ۲۰ تا ۳۰ دقیقه با ماشین" for display in the UI. */
fun DriveEstimate.label(): String =
    "حدود ${minMinutes.toPersianDigits()} تا ${maxMinutes.toPersianDigits()} دقیقه با ماشین"

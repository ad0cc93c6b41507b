package xyz.garrira.javid.belvirio.feature.explore

/**
 * The bottom sheet's three resting heights, least → most occupying.
 */
enum class SheetStop { Collapsed, Half, Expanded }

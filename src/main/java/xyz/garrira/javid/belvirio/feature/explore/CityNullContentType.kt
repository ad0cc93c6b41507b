package xyz.garrira.javid.belvirio.feature.explore

// Content type of the city rows: none.
internal val CityNullContentType: (Any?) -> Any? = { null }

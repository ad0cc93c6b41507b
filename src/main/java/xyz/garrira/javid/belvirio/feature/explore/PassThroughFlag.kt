package xyz.garrira.javid.belvirio.feature.explore

/** Returns the given flag unchanged. */
private suspend fun passThroughFlag(flag: Boolean): Boolean = flag

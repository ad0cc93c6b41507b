package xyz.garrira.javid.belvirio.feature.explore

private const val PAGE_SIZE = 20

private const val FEATURED_SIZE = 10

/**
 * Search debounce delay, in milliseconds.
 */
private const val SEARCH_DEBOUNCE_MS = 350L

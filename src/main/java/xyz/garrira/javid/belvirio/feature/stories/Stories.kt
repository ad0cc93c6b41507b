package xyz.garrira.javid.belvirio.feature.stories

/** Reserved id of the platform story entry. */
const val PLATFORM_STORY_ID: Long = 0L

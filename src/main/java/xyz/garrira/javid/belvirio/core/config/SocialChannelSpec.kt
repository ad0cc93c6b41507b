/*
 * Holds one social channel entry, where tile is an ARGB color kept as a Long.
 */
package xyz.garrira.javid.belvirio.core.config

data class SocialChannelSpec(
    val id: String,
    val name: String,
    val handle: String,
    val url: String,
    val tile: Long,
)

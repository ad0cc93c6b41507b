package xyz.garrira.javid.belvirio.core.config

import xyz.garrira.javid.belvirio.core.utils.AppConfig

const val OWNER_APP_STORE_NAME = "نوبت‌یار کارفرما"
/**
 * Also used as the website channel's url and, per ownerInviteAction, as the personal-build invite
 * target, so one edit changes both.
 */
const val OWNER_LANDING_URL = "https://samplebrand.example"

/**
 * IDs of social channels that must be hidden in the store build.
 */
val STORE_HIDDEN_CHANNELS: Set<String> = setOf("telegram")

/**
 * Master channel definitions. `tile` is an ARGB color value kept as a plain
 * long.
 */
private val allSocialChannels = listOf(
    SocialChannelSpec(
        id      = "bale",
        name    = "بله",
        handle  = "ble.ir/samplebrand",
        url     = "https://ble.ir/samplebrand",
        tile    = 0xFF07A77AL,
    ),
    SocialChannelSpec(
        id      = "eitaa",
        name    = "ایتا",
        handle  = "eitaa.com/samplebrand",
        url     = "https://eitaa.com/samplebrand",
        tile    = 0xFFEA6D0EL,
    ),
    SocialChannelSpec(
        id      = "rubika",
        name    = "روبیکا",
        handle  = "rubika.ir/samplebrand",
        url     = "https://rubika.ir/samplebrand",
        tile    = 0xFF1C83B6L,
    ),
    SocialChannelSpec(
        id      = "telegram",
        name    = "تلگرام",
        handle  = "t.me/samplebrand",
        url     = "https://t.me/samplebrand",
        tile    = 0xFF229ED9L,
    ),
    SocialChannelSpec(
        id      = "instagram",
        name    = "اینستاگرام",
        handle  = "@samplebrand",
        url     = "https://instagram.com/samplebrand",
        tile    = 0xFFD62976L,
    ),
    SocialChannelSpec(
        id      = "website",
        name    = "سایت",
        handle  = "samplebrand.example",
        url     = OWNER_LANDING_URL,
        tile    = 0xFF7C3AEDL,
    ),
)

/**
 * Returns the channels visible in the current build.
 *
 * Personal build: full list.
 * Store build:    [allSocialChannels] minus any in [STORE_HIDDEN_CHANNELS].
 */
val socialChannels: List<SocialChannelSpec>
    get() = allSocialChannels.filter {
        // Recomputed on every read, so it follows AppConfig.isStoreBuild at access time and
        // returns a new list on each call. Order follows allSocialChannels. A store build drops
        // telegram and keeps five of the six channels.
        !(AppConfig.isStoreBuild && it.id in STORE_HIDDEN_CHANNELS)
    }

/**
 * What the owner invite action does: the in-app guide in the store build,
 * the landing URL otherwise.
 */
fun ownerInviteAction(
    isStoreBuild: Boolean = AppConfig.isStoreBuild,
): OwnerInviteAction =
    if (isStoreBuild) OwnerInviteAction.SHOW_IN_APP_GUIDE
    else OwnerInviteAction.OPEN_LANDING_URL

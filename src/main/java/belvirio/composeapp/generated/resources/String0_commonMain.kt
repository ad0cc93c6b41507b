@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package belvirio.composeapp.generated.resources

import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

private const val MD: String = "composeResources/belvirio.composeapp.generated.resources/"

/**
 * Strings are read as one record of values/strings.commonMain.cvr, so offset and size are the
 * byte position and length of that record's line in the file.
 */
val Res.string.notif_prompt_later: StringResource by lazy { StringResource("string:notif_prompt_later", "notif_prompt_later", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 0, 42))) }

val Res.string.remind_later: StringResource by lazy { StringResource("string:remind_later", "remind_later", setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 43, 60))) }

/*
 * Declares the three bundled TTF fonts as lazily built FontResource values, each with one
 * unqualified ResourceItem pointing at its file under font/ and with -1 for offset and size.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package belvirio.composeapp.generated.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.ResourceItem

/**
 * Prefix joined to every path below; it must match the directory the resources are packed into.
 */
private const val MD: String = "composeResources/belvirio.composeapp.generated.resources/"

/** The accessor names equal the font file names, spelling included. */
val Res.font.yekan_regular: FontResource by lazy { FontResource("font:yekan_regular", setOf(ResourceItem(setOf(), "${MD}font/yekan_regular.ttf", -1, -1))) }

val Res.font.yakan_medium: FontResource by lazy { FontResource("font:yakan_medium", setOf(ResourceItem(setOf(), "${MD}font/yakan_medium.ttf", -1, -1))) }

val Res.font.yakan_bold: FontResource by lazy { FontResource("font:yakan_bold", setOf(ResourceItem(setOf(), "${MD}font/yakan_bold.ttf", -1, -1))) }

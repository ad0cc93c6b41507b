/*
 * Declares one lazily built drawable resource handle per image under the shared composeResources
 * directory, as extension properties on Res.drawable. Each property yields a DrawableResource
 * whose identifier is "drawable:" plus the property name. Each handle points at exactly one file
 * with no qualifiers. Code then either reads a property directly or calls the collector at the
 * bottom, which copies all 44 handles into a caller's map keyed by the bare name. The file-level
 * opt-in lets these declarations use the ResourceItem and DrawableResource constructors marked as
 * internal API without repeating the annotation on each one.
 */
@file:OptIn(InternalResourceApi::class)

package belvirio.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Shared path prefix for every item below. It ends with a slash, so "${MD}drawable/x.png" becomes
 * composeResources/belvirio.composeapp.generated.resources/drawable/x.png. Renaming the package
 * directory means changing this one constant.
 */
private const val MD: String = "composeResources/belvirio.composeapp.generated.resources/"

/**
 * The handle is built on first read and cached by lazy, which synchronizes by default, so every
 * later read returns the same instance. The empty qualifier set means this single file is the only
 * candidate in every configuration. The offset and size of -1 give no byte range inside a packed
 * file.
 */
val Res.drawable.bank_ansar: DrawableResource by lazy { DrawableResource("drawable:bank_ansar", setOf(ResourceItem(setOf(), "${MD}drawable/bank_ansar.png", -1, -1)), ) }

/**
 * Each property follows the same pattern. The identifier suffix, the file name and the collector
 * key all repeat the property name, and they must stay identical when one of them is renamed.
 */
val Res.drawable.bank_dey: DrawableResource by lazy { DrawableResource("drawable:bank_dey", setOf(ResourceItem(setOf(), "${MD}drawable/bank_dey.png", -1, -1)), ) }

val Res.drawable.bank_edbi: DrawableResource by lazy { DrawableResource("drawable:bank_edbi", setOf(ResourceItem(setOf(), "${MD}drawable/bank_edbi.png", -1, -1)), ) }

val Res.drawable.bank_eghtesad_novin: DrawableResource by lazy { DrawableResource("drawable:bank_eghtesad_novin", setOf(ResourceItem(setOf(), "${MD}drawable/bank_eghtesad_novin.png", -1, -1)), ) }

val Res.drawable.bank_hekmat_iranian: DrawableResource by lazy { DrawableResource("drawable:bank_hekmat_iranian", setOf(ResourceItem(setOf(), "${MD}drawable/bank_hekmat_iranian.png", -1, -1)), ) }

val Res.drawable.bank_iran_zamin: DrawableResource by lazy { DrawableResource("drawable:bank_iran_zamin", setOf(ResourceItem(setOf(), "${MD}drawable/bank_iran_zamin.png", -1, -1)), ) }

val Res.drawable.bank_karafarin: DrawableResource by lazy { DrawableResource("drawable:bank_karafarin", setOf(ResourceItem(setOf(), "${MD}drawable/bank_karafarin.png", -1, -1)), ) }

val Res.drawable.bank_keshavarzi: DrawableResource by lazy { DrawableResource("drawable:bank_keshavarzi", setOf(ResourceItem(setOf(), "${MD}drawable/bank_keshavarzi.png", -1, -1)), ) }

/**
 * The bank_ entries all point at .png files. The extension is part of the stored path, so
 * replacing an image with another format means editing the path string and not only the asset.
 */
val Res.drawable.bank_maskan: DrawableResource by lazy { DrawableResource("drawable:bank_maskan", setOf(ResourceItem(setOf(), "${MD}drawable/bank_maskan.png", -1, -1)), ) }

val Res.drawable.bank_mehr_iran: DrawableResource by lazy { DrawableResource("drawable:bank_mehr_iran", setOf(ResourceItem(setOf(), "${MD}drawable/bank_mehr_iran.png", -1, -1)), ) }

val Res.drawable.bank_melal: DrawableResource by lazy { DrawableResource("drawable:bank_melal", setOf(ResourceItem(setOf(), "${MD}drawable/bank_melal.png", -1, -1)), ) }

val Res.drawable.bank_mellat: DrawableResource by lazy { DrawableResource("drawable:bank_mellat", setOf(ResourceItem(setOf(), "${MD}drawable/bank_mellat.png", -1, -1)), ) }

val Res.drawable.bank_melli: DrawableResource by lazy { DrawableResource("drawable:bank_melli", setOf(ResourceItem(setOf(), "${MD}drawable/bank_melli.png", -1, -1)), ) }

val Res.drawable.bank_parsian: DrawableResource by lazy { DrawableResource("drawable:bank_parsian", setOf(ResourceItem(setOf(), "${MD}drawable/bank_parsian.png", -1, -1)), ) }

val Res.drawable.bank_pasargad: DrawableResource by lazy { DrawableResource("drawable:bank_pasargad", setOf(ResourceItem(setOf(), "${MD}drawable/bank_pasargad.png", -1, -1)), ) }

val Res.drawable.bank_post: DrawableResource by lazy { DrawableResource("drawable:bank_post", setOf(ResourceItem(setOf(), "${MD}drawable/bank_post.png", -1, -1)), ) }

val Res.drawable.bank_refah: DrawableResource by lazy { DrawableResource("drawable:bank_refah", setOf(ResourceItem(setOf(), "${MD}drawable/bank_refah.png", -1, -1)), ) }

val Res.drawable.bank_resalat: DrawableResource by lazy { DrawableResource("drawable:bank_resalat", setOf(ResourceItem(setOf(), "${MD}drawable/bank_resalat.png", -1, -1)), ) }

val Res.drawable.bank_saderat: DrawableResource by lazy { DrawableResource("drawable:bank_saderat", setOf(ResourceItem(setOf(), "${MD}drawable/bank_saderat.png", -1, -1)), ) }

val Res.drawable.bank_saman: DrawableResource by lazy { DrawableResource("drawable:bank_saman", setOf(ResourceItem(setOf(), "${MD}drawable/bank_saman.png", -1, -1)), ) }

val Res.drawable.bank_sarmayeh: DrawableResource by lazy { DrawableResource("drawable:bank_sarmayeh", setOf(ResourceItem(setOf(), "${MD}drawable/bank_sarmayeh.png", -1, -1)), ) }

val Res.drawable.bank_sepah: DrawableResource by lazy { DrawableResource("drawable:bank_sepah", setOf(ResourceItem(setOf(), "${MD}drawable/bank_sepah.png", -1, -1)), ) }

val Res.drawable.bank_shahr: DrawableResource by lazy { DrawableResource("drawable:bank_shahr", setOf(ResourceItem(setOf(), "${MD}drawable/bank_shahr.png", -1, -1)), ) }

val Res.drawable.bank_sina: DrawableResource by lazy { DrawableResource("drawable:bank_sina", setOf(ResourceItem(setOf(), "${MD}drawable/bank_sina.png", -1, -1)), ) }

val Res.drawable.bank_tejarat: DrawableResource by lazy { DrawableResource("drawable:bank_tejarat", setOf(ResourceItem(setOf(), "${MD}drawable/bank_tejarat.png", -1, -1)), ) }

val Res.drawable.bank_tosee_taavon: DrawableResource by lazy { DrawableResource("drawable:bank_tosee_taavon", setOf(ResourceItem(setOf(), "${MD}drawable/bank_tosee_taavon.png", -1, -1)), ) }

val Res.drawable.bank_tourism: DrawableResource by lazy { DrawableResource("drawable:bank_tourism", setOf(ResourceItem(setOf(), "${MD}drawable/bank_tourism.png", -1, -1)), ) }

/**
 * This is the first entry whose file is .xml rather than .png. The loader finds the file by this
 * literal path, so the extension here must match the asset on disk.
 */
val Res.drawable.eita: DrawableResource by lazy { DrawableResource("drawable:eita", setOf(ResourceItem(setOf(), "${MD}drawable/eita.xml", -1, -1)), ) }

val Res.drawable.google_play: DrawableResource by lazy { DrawableResource("drawable:google_play", setOf(ResourceItem(setOf(), "${MD}drawable/google_play.xml", -1, -1)), ) }

/**
 * The ic_brand_ and ic_social_ groups are separate resources with separate files even where their
 * suffixes match. For example, ic_brand_telegram and ic_social_telegram each resolve to their own
 * png.
 */
val Res.drawable.ic_brand_bale: DrawableResource by lazy { DrawableResource("drawable:ic_brand_bale", setOf(ResourceItem(setOf(), "${MD}drawable/ic_brand_bale.png", -1, -1)), ) }

val Res.drawable.ic_brand_eitaa: DrawableResource by lazy { DrawableResource("drawable:ic_brand_eitaa", setOf(ResourceItem(setOf(), "${MD}drawable/ic_brand_eitaa.png", -1, -1)), ) }

val Res.drawable.ic_brand_instagram: DrawableResource by lazy { DrawableResource("drawable:ic_brand_instagram", setOf(ResourceItem(setOf(), "${MD}drawable/ic_brand_instagram.png", -1, -1)), ) }

val Res.drawable.ic_brand_rubika: DrawableResource by lazy { DrawableResource("drawable:ic_brand_rubika", setOf(ResourceItem(setOf(), "${MD}drawable/ic_brand_rubika.png", -1, -1)), ) }

val Res.drawable.ic_brand_telegram: DrawableResource by lazy { DrawableResource("drawable:ic_brand_telegram", setOf(ResourceItem(setOf(), "${MD}drawable/ic_brand_telegram.png", -1, -1)), ) }

val Res.drawable.ic_brand_website: DrawableResource by lazy { DrawableResource("drawable:ic_brand_website", setOf(ResourceItem(setOf(), "${MD}drawable/ic_brand_website.png", -1, -1)), ) }

/**
 * ic_brand_whatsapp has no ic_social_ counterpart in this file. It is also distinct from the plain
 * whatsapp entry at the end, which points at an .xml file.
 */
val Res.drawable.ic_brand_whatsapp: DrawableResource by lazy { DrawableResource("drawable:ic_brand_whatsapp", setOf(ResourceItem(setOf(), "${MD}drawable/ic_brand_whatsapp.png", -1, -1)), ) }

val Res.drawable.ic_social_bale: DrawableResource by lazy { DrawableResource("drawable:ic_social_bale", setOf(ResourceItem(setOf(), "${MD}drawable/ic_social_bale.png", -1, -1)), ) }

val Res.drawable.ic_social_eitaa: DrawableResource by lazy { DrawableResource("drawable:ic_social_eitaa", setOf(ResourceItem(setOf(), "${MD}drawable/ic_social_eitaa.png", -1, -1)), ) }

val Res.drawable.ic_social_instagram: DrawableResource by lazy { DrawableResource("drawable:ic_social_instagram", setOf(ResourceItem(setOf(), "${MD}drawable/ic_social_instagram.png", -1, -1)), ) }

val Res.drawable.ic_social_rubika: DrawableResource by lazy { DrawableResource("drawable:ic_social_rubika", setOf(ResourceItem(setOf(), "${MD}drawable/ic_social_rubika.png", -1, -1)), ) }

val Res.drawable.ic_social_telegram: DrawableResource by lazy { DrawableResource("drawable:ic_social_telegram", setOf(ResourceItem(setOf(), "${MD}drawable/ic_social_telegram.png", -1, -1)), ) }

val Res.drawable.ic_social_website: DrawableResource by lazy { DrawableResource("drawable:ic_social_website", setOf(ResourceItem(setOf(), "${MD}drawable/ic_social_website.png", -1, -1)), ) }

/**
 * main_icon follows the same single-file, unqualified pattern as the others, so no density or
 * theme variants are chosen at runtime.
 */
val Res.drawable.main_icon: DrawableResource by lazy { DrawableResource("drawable:main_icon", setOf(ResourceItem(setOf(), "${MD}drawable/main_icon.png", -1, -1)), ) }

/**
 * This is the last declared handle. Any property added here also needs a matching put in the
 * collector below, or name-based lookups will not find it.
 */
val Res.drawable.whatsapp: DrawableResource by lazy { DrawableResource("drawable:whatsapp", setOf(ResourceItem(setOf(), "${MD}drawable/whatsapp.xml", -1, -1)), ) }

/**
 * Fills a caller-owned map with every handle in this file, keyed by the bare name without the
 * "drawable:" prefix. Reading each property here forces its lazy initializer, so one call builds
 * all 44 DrawableResource objects. It returns nothing and creates no map of its own.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // put replaces any existing value under the same key, so entries already in the map under these
  // names are overwritten. For example, if the map already holds "bank_ansar" from another source,
  // this call replaces that entry with the handle from this file.
  map.put("bank_ansar", Res.drawable.bank_ansar)
  map.put("bank_dey", Res.drawable.bank_dey)
  map.put("bank_edbi", Res.drawable.bank_edbi)
  map.put("bank_eghtesad_novin", Res.drawable.bank_eghtesad_novin)
  map.put("bank_hekmat_iranian", Res.drawable.bank_hekmat_iranian)
  map.put("bank_iran_zamin", Res.drawable.bank_iran_zamin)
  map.put("bank_karafarin", Res.drawable.bank_karafarin)
  map.put("bank_keshavarzi", Res.drawable.bank_keshavarzi)
  map.put("bank_maskan", Res.drawable.bank_maskan)
  map.put("bank_mehr_iran", Res.drawable.bank_mehr_iran)
  map.put("bank_melal", Res.drawable.bank_melal)
  map.put("bank_mellat", Res.drawable.bank_mellat)
  map.put("bank_melli", Res.drawable.bank_melli)
  map.put("bank_parsian", Res.drawable.bank_parsian)
  map.put("bank_pasargad", Res.drawable.bank_pasargad)
  map.put("bank_post", Res.drawable.bank_post)
  map.put("bank_refah", Res.drawable.bank_refah)
  map.put("bank_resalat", Res.drawable.bank_resalat)
  map.put("bank_saderat", Res.drawable.bank_saderat)
  map.put("bank_saman", Res.drawable.bank_saman)
  map.put("bank_sarmayeh", Res.drawable.bank_sarmayeh)
  map.put("bank_sepah", Res.drawable.bank_sepah)
  map.put("bank_shahr", Res.drawable.bank_shahr)
  map.put("bank_sina", Res.drawable.bank_sina)
  map.put("bank_tejarat", Res.drawable.bank_tejarat)
  map.put("bank_tosee_taavon", Res.drawable.bank_tosee_taavon)
  map.put("bank_tourism", Res.drawable.bank_tourism)
  // The keys follow the same alphabetical order as the property declarations. A HashMap keeps no
  // order, so a map type that does keep order is needed to rely on this sequence.
  map.put("eita", Res.drawable.eita)
  map.put("google_play", Res.drawable.google_play)
  map.put("ic_brand_bale", Res.drawable.ic_brand_bale)
  map.put("ic_brand_eitaa", Res.drawable.ic_brand_eitaa)
  map.put("ic_brand_instagram", Res.drawable.ic_brand_instagram)
  map.put("ic_brand_rubika", Res.drawable.ic_brand_rubika)
  map.put("ic_brand_telegram", Res.drawable.ic_brand_telegram)
  map.put("ic_brand_website", Res.drawable.ic_brand_website)
  map.put("ic_brand_whatsapp", Res.drawable.ic_brand_whatsapp)
  map.put("ic_social_bale", Res.drawable.ic_social_bale)
  map.put("ic_social_eitaa", Res.drawable.ic_social_eitaa)
  map.put("ic_social_instagram", Res.drawable.ic_social_instagram)
  map.put("ic_social_rubika", Res.drawable.ic_social_rubika)
  map.put("ic_social_telegram", Res.drawable.ic_social_telegram)
  map.put("ic_social_website", Res.drawable.ic_social_website)
  map.put("main_icon", Res.drawable.main_icon)
  // This is the final entry. The count of puts matches the 44 properties above, and each key
  // equals the part of its resource identifier after "drawable:".
  map.put("whatsapp", Res.drawable.whatsapp)
}

@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package belvirio.composeapp.generated.resources

import org.jetbrains.compose.resources.readResourceBytes

/**
 * Entry point of the app's Compose resources. The accessors live as extension vals on the nested
 * holders (drawable, string, font) in the files beside this one; every file they point at is
 * packed from src/main/assets/composeResources/belvirio.composeapp.generated.resources/.
 */
public object Res {
    /**
     * Reads the whole file at [path], relative to the resource directory (for example
     * "files/iran_cities.json"). Throws if the file is missing.
     */
    public suspend fun readBytes(path: String): ByteArray =
        readResourceBytes("composeResources/belvirio.composeapp.generated.resources/" + path)

    public object drawable

    public object string

    public object font
}

package xyz.garrira.javid.belvirio.core.ui.components.map

import xyz.garrira.javid.belvirio.BelviRioApp

/**
 * The tile cache lives in the app's cache directory, which Android may clear when storage is low.
 */
actual fun platformCacheDir(): String =
    BelviRioApp.appContext.cacheDir.absolutePath

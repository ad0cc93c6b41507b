/*
 * Fixed build metadata: debug flag, version name and code, and platform flag.
 */
package xyz.garrira.javid.belvirio.core.utils

object AppInfo {
    val isDebug = false

    val versionName: String = "1.4.1"
    val versionCode: Int = 1789813670
    val isIOS: Boolean = false
}

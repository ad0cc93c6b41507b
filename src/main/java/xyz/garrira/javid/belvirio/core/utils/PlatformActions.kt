package xyz.garrira.javid.belvirio.core.utils

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import xyz.garrira.javid.belvirio.BelviRioApp

/**
 * Starts [intent] from the application context (hence a new task). A device with no app for it
 * does nothing.
 */
private fun start(intent: Intent) {
    try {
        BelviRioApp.appContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: ActivityNotFoundException) {
    }
}

/** Opens the maps app at the point, with [label] as the pin's name. */
fun openMap(latitude: Double, longitude: Double, label: String) {
    start(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$latitude,$longitude?q=$latitude,$longitude(${Uri.encode(label)})")))
}

/** Opens [url] in the browser or the app that handles it. */
fun openUrl(url: String) {
    start(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

/** Same as [openUrl] with the text as the receiver. */
@JvmName("openUrlOf")
fun String.openUrl() = openUrl(this)

/** Opens the dialer with [phone] filled in; nothing is called without the user. */
fun openPhoneDial(phone: String) {
    start(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phone))))
}

/** Opens the system share sheet with [text]. */
fun shareText(text: String) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    start(Intent.createChooser(send, null))
}

package xyz.garrira.javid.belvirio.core.prefs

import kotlin.random.Random

/** Random per-install id: 16 random bytes as 32 lowercase hex chars. */
fun generateDeviceId(): String = buildString {
    repeat(16) {
        val byte = Random.nextInt(0, 256)
        // Pads values 0–15 to two chars, e.g. 10 becomes "0a", keeping the length at 32.
        if (byte < 16) append('0')
        append(byte.toString(16))
    }
}

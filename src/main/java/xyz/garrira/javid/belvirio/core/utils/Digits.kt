package xyz.garrira.javid.belvirio.core.utils

/** ASCII digits 0-9 become Persian digits ۰-۹; every other character is kept. */
fun String.toPersianDigits(): String =
    map { if (it in '0'..'9') (it - '0' + 0x06F0).toChar() else it }.joinToString("")

/** Persian (۰-۹) and Arabic-Indic (٠-٩) digits become ASCII digits; every other character is kept. */
fun String.toEnglishDigits(): String =
    map { char ->
        when (char.code) {
            in 0x06F0..0x06F9 -> (char.code - 0x06F0 + '0'.code).toChar()
            in 0x0660..0x0669 -> (char.code - 0x0660 + '0'.code).toChar()
            else -> char
        }
    }.joinToString("")

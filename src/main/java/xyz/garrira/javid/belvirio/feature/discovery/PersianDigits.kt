package xyz.garrira.javid.belvirio.feature.discovery

import xyz.garrira.javid.belvirio.core.utils.toPersianDigits as persian

/** The number written with Persian digits, e.g. 25 -> "۲۵". */
fun Int.toPersianDigits(): String = toString().persian()

/** The text with its ASCII digits written as Persian digits. */
fun String.toPersianDigits(): String = persian()

/** Same as [Int.toPersianDigits] in call form. */
@JvmName("persianDigitsOf")
fun toPersianDigits(value: Int): String = value.toPersianDigits()

/** Same as [String.toPersianDigits] in call form. */
@JvmName("persianDigitsOfText")
fun toPersianDigits(text: String): String = text.toPersianDigits()

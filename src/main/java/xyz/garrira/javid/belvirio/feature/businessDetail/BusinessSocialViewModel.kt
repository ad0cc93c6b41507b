package xyz.garrira.javid.belvirio.feature.businessDetail

import kotlin.math.round
import xyz.garrira.javid.belvirio.feature.discovery.toPersianDigits

const val MAX_REVIEW_TEXT = 1000

// The categories offered when a visitor reports a review: code to label.
val reviewReportReasons: List<Pair<String, String>> =
  listOf(
    "SPAM" to "تبلیغ یا هرزنامه",
    "INAPPROPRIATE" to "محتوای نامناسب یا توهین‌آمیز",
    "MISLEADING" to "اطلاعات نادرست یا گمراه‌کننده",
    "IMPERSONATION" to "جعل هویت",
    "ILLEGAL" to "محتوای غیرقانونی",
    "OTHER" to "سایر",
  )

// "۴٫۵" — one decimal, Persian digits and the Arabic decimal separator.
fun formatRatingAverage(avg: Double): String {
  // Rounds to tenths before splitting, e.g. 4.46 gives 45 and then "۴٫۵". Exact halves round to
  // the even neighbour.
  val tenths = round(avg * 10).toInt()
  return "${tenths / 10}٫${tenths % 10}".toPersianDigits()
}

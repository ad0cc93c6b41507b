package xyz.garrira.javid.belvirio.feature.businessDetail

/** Reasons a client can pick when reporting a business. */
val reportReasons = listOf(
    "MISLEADING" to "اطلاعات نادرست یا قدیمی (آدرس، تلفن، بیمه)",
    "IMPERSONATION" to "مرکز مال من است و بدون اجازه ثبت شده",
    "INAPPROPRIATE" to "محتوای نامناسب",
    "OTHER" to "سایر",
)

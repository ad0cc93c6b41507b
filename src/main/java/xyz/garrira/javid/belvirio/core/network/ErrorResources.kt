package xyz.garrira.javid.belvirio.core.network

/*
 * The user-facing error texts. Each is reachable as a value and as a getX() function; the
 * functions carry their own JVM names because the values' getters already take getX().
 */

val genericErrorResource: String = "خطایی رخ داد. لطفاً دوباره تلاش کنید."
val connectionTimeoutResource: String = "زمان اتصال به پایان رسید. لطفاً دوباره تلاش کنید."
val noInternetResource: String = "اتصال به اینترنت برقرار نیست."
val serverConnectionFailedResource: String = "ارتباط با سرور برقرار نشد."
val sslErrorResource: String = "برقراری ارتباط امن با سرور ممکن نشد."

@JvmName("genericErrorResourceFn")
fun getGenericErrorResource(): String = genericErrorResource

@JvmName("connectionTimeoutResourceFn")
fun getConnectionTimeoutResource(): String = connectionTimeoutResource

@JvmName("noInternetResourceFn")
fun getNoInternetResource(): String = noInternetResource

@JvmName("serverConnectionFailedResourceFn")
fun getServerConnectionFailedResource(): String = serverConnectionFailedResource

@JvmName("sslErrorResourceFn")
fun getSslErrorResource(): String = sslErrorResource

/** The text of an error resource; works outside composition. */
fun getStringInternal(resource: String): String = resource

@JvmName("getStringInternalOf")
fun String.getStringInternal(): String = getStringInternal(this)

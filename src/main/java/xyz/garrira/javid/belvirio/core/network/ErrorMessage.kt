package xyz.garrira.javid.belvirio.core.network

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private val errorJson = Json { ignoreUnknownKeys = true }

/**
 * The user-facing message of an error answer: the `message` of its JSON body, else a text chosen
 * by [statusCode] (the body may be empty). A 429 is also reported to [GlobalErrorManager].
 */
fun extractErrorMessage(responseBodyString: String, statusCode: Int): String {
    val fromBody = runCatching {
        ((errorJson.parseToJsonElement(responseBodyString) as? JsonObject)?.get("message") as? JsonPrimitive)
            ?.takeIf { it.isString }?.content
    }.getOrNull()
    val message = fromBody?.takeIf { it.isNotBlank() } ?: when {
        statusCode == 408 -> connectionTimeoutResource
        statusCode >= 500 -> serverConnectionFailedResource
        else -> genericErrorResource
    }
    if (statusCode == 429) GlobalErrorManager.emit(GlobalError.RateLimit(message))
    return message
}

@JvmName("extractErrorMessageOf")
fun String.extractErrorMessage(statusCode: Int): String = extractErrorMessage(this, statusCode)

package ovh.plrapps.mapcompose.utils

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * Generate a random UUID string to be used as an ID
 */
@OptIn(ExperimentalUuidApi::class)
fun generateId(): String {
    // Uses a random UUID, so IDs stay unique without a counter; the string is in the standard
    // hyphenated form.
    return Uuid.random().toString()
}

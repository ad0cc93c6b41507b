package xyz.garrira.javid.belvirio.core.network

/**
 * Result of one backend call: the decoded [Success.data], or an [Error] with a user-facing
 * message and the HTTP (or envelope) code.
 */
sealed class ApiResponse<out T> {
    data class Success<out T>(val data: T) : ApiResponse<T>()

    /**
     * [code] is the HTTP status, the envelope's code (which may be null), or one made up on the
     * client: 408 timeout, 0 no connection, 500 any other failure.
     */
    data class Error(val message: String, val code: Int?) : ApiResponse<Nothing>()
}

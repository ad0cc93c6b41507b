package xyz.garrira.javid.belvirio.core.network

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Errors that concern the whole app rather than one screen. */
sealed class GlobalError {
    /** The server answered 429 (too many requests). */
    data class RateLimit(val message: String) : GlobalError()
}

object GlobalErrorManager {
    private val _errorFlow = MutableSharedFlow<GlobalError>(extraBufferCapacity = 16)

    /** Hot: only collectors present at the time of an error receive it. */
    val errorFlow: Flow<GlobalError> = _errorFlow.asSharedFlow()

    /** Never suspends; when the buffer is full the error is dropped. */
    fun emit(error: GlobalError) {
        _errorFlow.tryEmit(error)
    }
}

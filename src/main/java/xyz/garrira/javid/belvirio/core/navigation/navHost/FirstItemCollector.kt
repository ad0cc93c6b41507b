package xyz.garrira.javid.belvirio.core.navigation.navHost

import kotlinx.coroutines.flow.FlowCollector

/** Forwards the first element of each emitted list (or null when empty) downstream. */
class FirstItemCollector<T>(
    private val downstream: FlowCollector<T?>,
) : FlowCollector<List<T>> {
    override suspend fun emit(value: List<T>) {
        // An empty list emits null, so downstream sees the list empty.
        downstream.emit(value.firstOrNull())
    }
}

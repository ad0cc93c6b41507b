/*
 * Wraps a FlowCollector so each emitted value passes through mapper before it is forwarded.
 */
package ovh.plrapps.mapcompose.utils

import kotlinx.coroutines.flow.FlowCollector

class MapCollector<T, R>(private val collector: FlowCollector<R>, private val mapper: (T) -> R) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit(mapper(value))
    }
}

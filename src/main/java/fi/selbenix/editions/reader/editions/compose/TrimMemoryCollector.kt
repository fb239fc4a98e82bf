package fi.selbenix.editions.reader.editions.compose

import kotlinx.coroutines.flow.FlowCollector

/**
 * On a trim-memory signal from the activity, drops the page images kept for reuse.
 */
internal class TrimMemoryCollector(private val state: EditionsReaderPagesState) : FlowCollector<Any> {
    override suspend fun emit(value: Any) {
        state.imageProvider.trimMemory()
    }
}

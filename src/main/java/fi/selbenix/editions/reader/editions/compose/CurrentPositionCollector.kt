package fi.selbenix.editions.reader.editions.compose

import kotlinx.coroutines.flow.FlowCollector

/**
 * Turns each published position of the pages state into the index of its spread.
 */
internal class CurrentPositionCollector(private val state: EditionsReaderPagesState) : FlowCollector<Position> {
    override suspend fun emit(value: Position) {
        state.currentSpreadIndexMutableSharedFlow.emit(state.spreadIndexForPosition(value))
    }
}

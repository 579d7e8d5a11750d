/*
 * Marks a CellDataSink that can report whether its data is complete.
 */
package unnamed

interface Completable : CellDataSink {
    val isComplete: Boolean
}

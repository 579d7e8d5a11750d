/*
 * Describes a titled, typed CellDataSink section that may hold one Completable entry.
 */
package unnamed

interface SubmissionSection<A: Completable> : CellDataSink {
    val title: String
    val subtitle: String
    val typeName: String
    val entry: A?
}

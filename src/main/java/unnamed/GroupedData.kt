/*
 * Pairs each string label with its list of possibly null cells.
 */
package unnamed

class GroupedData(
    val dataPairs: List<Pair<String, List<DataCell?>>>
)

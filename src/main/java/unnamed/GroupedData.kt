package unnamed

/**
 * A list of pairs rather than a map, so order and duplicate keys are kept.
 */
class GroupedData(
    val groups: List<Pair<String, List<DataCell?>>>
)

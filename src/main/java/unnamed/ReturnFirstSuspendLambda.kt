/*
 * A two-argument suspend function that returns its first argument and ignores the Unit.
 */
package unnamed

private class ReturnFirstSuspendLambda : suspend (SelectedBusinessData, Unit) -> SelectedBusinessData {
    override suspend fun invoke(selected: SelectedBusinessData, unit: Unit) = selected
}

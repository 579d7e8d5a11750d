/*
 * Groups display flags; only showFilePath and showSheetName have no default, so every constructor
 * call must pass them.
 */
package unnamed

data class DisplayControl(
    val showFilePath: Boolean,
    val showSheetName: Boolean,
    val showCellRef: Boolean = true,
    val showAsGrey: Boolean = false,
    val showGreyed: Boolean = true,
    val compareWithPrevious: Boolean = false,
    val isPrint: Boolean = false,
    val showUnchanged: Boolean = true
)

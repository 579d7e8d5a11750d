/*
 * Loads winter fuel charges from a repository: a null return means there was no repository, while
 * a Result may still hold null.
 */
package unnamed

class WinterFuelMapper {
    suspend operator fun invoke(raw: DataRepository?): Result<WinterFuelCharges?>? = when (raw) {
        null             -> null
        else             -> WinterFuelResults.load(raw)
    }
}

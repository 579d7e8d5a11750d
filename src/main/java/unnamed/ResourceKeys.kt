package unnamed

object ResourceKeys {
    /**
     * Carries no state; drawable accessors attach to it as extension properties.
     */
    object DrawableKey

    object FontKey
}

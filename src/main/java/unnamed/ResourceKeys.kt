package unnamed

/**
 * Resource accessor root: string, drawable and font accessors attach to its nested objects as
 * extension properties.
 */
object Res {
    object string

    /**
     * Carries no state; drawable accessors attach to it as extension properties.
     */
    object drawable

    object font
}

/*
 * Builds drawable resources lazily, each a DrawableResource with one ResourceItem that points at a
 * packaged image file and has an empty qualifier set. The object holds the lazy delegates, and the
 * extension getters at the end forward to them, so each resource is created on first access and
 * then reused. Only two of the three resources get a Res.drawable accessor.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package unnamed

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

internal object MtdDrawableResources {
    /**
     * The hash number is attached to the lazy delegate rather than to the property, as the
     * delegate use-site target specifies.
     */
    @delegate:ResourceContentHash(-443614733)
    val `app_100pc_mtd_filled` by lazy { DrawableResource(
        id = "drawable:app_100pc_mtd_filled",
        items = setOf(
            ResourceItem(setOf(), "composeResources/mtd.composeapp.generated.resources/drawable/app_100pc_mtd_filled.png", -1, -1),
        )
    ) }

    @delegate:ResourceContentHash(-246520663)
    val `app_100pc_mtd_filled_32` by lazy { DrawableResource(
        id = "drawable:app_100pc_mtd_filled_32",
        items = setOf(
            ResourceItem(setOf(), "composeResources/mtd.composeapp.generated.resources/drawable/app_100pc_mtd_filled_32.png", -1, -1),
        )
    ) }

    /**
     * The file path uses hyphens and an .xml extension, while the id keeps the underscored
     * property name.
     */
    @delegate:ResourceContentHash(379089144)
    val `compose_multiplatform` by lazy { DrawableResource(
        id = "drawable:compose_multiplatform",
        items = setOf(
            ResourceItem(setOf(), "composeResources/mtd.composeapp.generated.resources/drawable/compose-multiplatform.xml", -1, -1),
        )
    ) }

}

// Accessors on the drawable key object
val Res.drawable.app_100pc_mtd_filled: DrawableResource
    get() = MtdDrawableResources.app_100pc_mtd_filled

/**
 * This getter returns the separate 32-suffixed resource, not the base image.
 */
val Res.drawable.app_100pc_mtd_filled_32: DrawableResource
    get() = MtdDrawableResources.app_100pc_mtd_filled_32

package ads

import android.graphics.PointF

/**
 * Being sealed, all subclasses are known at compile time, so a when over them can be exhaustive.
 */
sealed class ImageLayoutSpec {
    abstract val width: Int

    abstract val height: Int

    abstract val name: String

    abstract val isCropped: Boolean

    abstract val origin: PointF

    abstract val colorStops: IntArray

    /**
     * Formats the given dimensions as a size string.
     */
    abstract fun formatSize(width: Int, height: Int): String
}

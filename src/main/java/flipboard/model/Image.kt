/*
 * An image: its URLs at four sizes plus display data. Only the original size can change; the other
 * fields are fixed.
 */
package flipboard.model

class Image(
    val smallURL: String?,
    val mediumURL: String?,
    val largeURL: String?,
    val xlargeURL: String?,
    val attribution: String?,
    val color: String?,
    var original_width: Int,
    var original_height: Int,
    val focus: String?,
    val hints: String?,
    val features: List<String>?,
    val noCrop: Boolean
)

/*
 * An ad size given as width and height; two equal sizes compare equal.
 */
package flipboard.model

data class DfpAdSize(val width: Int, val height: Int)

// Stand-in for the minified helper the app was built with (Ld.j_2): a value or its default.
package Ld

object j_2 {
    @JvmStatic
    fun <T : Any> e(value: T?, default: T): T = value ?: default
}

// Stand-in for the minified map helper the app was built with (td.T_2): hands on to Kotlin's map plus map.
package td

object T_2 {
    @JvmStatic
    fun <K, V> q(first: Map<out K, V>, second: Map<out K, V>): Map<K, V> = first + second
}

// Stand-in for the minified string helper the app was built with (Ze.q_2): hands on to Kotlin's isBlank.
package Ze

object q_2 {
    @JvmStatic
    fun q0(text: CharSequence): Boolean = text.isBlank()
}

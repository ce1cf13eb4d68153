/*
 * Defers making a property delegate until the property is first read or written. lazy builds the
 * inner delegate once, and every later access forwards to it.
 */
package extensions

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

object Delegates {
    /**
     * A delegate whose real delegate is made by [create] on first use; reads and writes go through it.
     */
    fun <T> lazyDelegate(create: () -> ReadWriteProperty<Any?, T>): ReadWriteProperty<Any?, T> =
        object : ReadWriteProperty<Any?, T> {
            private val delegate by lazy(create)

            override fun getValue(thisRef: Any?, property: KProperty<*>): T = delegate.getValue(thisRef, property)

            override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) =
                delegate.setValue(thisRef, property, value)
        }
}

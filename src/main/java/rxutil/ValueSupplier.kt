/*
 * The wrapper itself is never null, and get hands back the value exactly as it was given.
 */
package rxutil

/**
 * Carries a value, null included, through a stream that takes no nulls.
 */
class ValueSupplier<T>(private val value: T) {
    fun get(): T = value
}

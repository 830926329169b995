/*
 * Availability check that returns false for every class loader passed in.
 */
package com.quanebex.visink.ui.player

internal object AndroidLibVlcAvailability {
    fun isAvailable(classLoader: ClassLoader = AndroidLibVlcAvailability::class.java.classLoader!!): Boolean {
        return false
    }
}

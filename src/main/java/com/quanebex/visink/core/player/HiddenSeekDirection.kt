/*
 * Direction of a hidden seek, where sign turns the step into a negative or positive offset.
 */
package com.quanebex.visink.core.player

enum class HiddenSeekDirection(val sign: Long) {
    Backward(-1L),
    Forward(1L),
}

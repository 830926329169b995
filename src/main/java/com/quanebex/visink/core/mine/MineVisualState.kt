/*
 * Names the overall phase of the mine UI, from Idle through PartialError to Empty.
 */
package com.quanebex.visink.core.mine

enum class MineVisualState {
    Idle,
    Loading,
    Loaded,
    PartialError,
    Empty,
}

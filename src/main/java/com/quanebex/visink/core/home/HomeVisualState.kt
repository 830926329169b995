/*
 * Lists the six overall display states of the home screen.
 */
package com.quanebex.visink.core.home

enum class HomeVisualState {
    Idle,
    Loading,
    Loaded,
    PartialError,
    StructuralError,
    Empty,
}

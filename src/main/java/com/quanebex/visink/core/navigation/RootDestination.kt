/*
 * Lists the screens the root navigation stack can hold; screens without arguments are singleton
 * objects, and screens with arguments are data classes compared by value.
 */
package com.quanebex.visink.core.navigation

sealed interface RootDestination {
    data object Welcome : RootDestination
    data object Login : RootDestination

    data object Home : RootDestination
    data object Search : RootDestination
    data object Library : RootDestination
    data object Mine : RootDestination

    data class ItemDetail(val itemId: String?) : RootDestination
    data class MovieDetail(val itemId: String?) : RootDestination
    /**
     * The session id is the only argument among these destinations that cannot be null.
     */
    data class PlayerSession(val id: String, val itemId: String?) : RootDestination
    data class PersonDetail(val personId: String?, val name: String?) : RootDestination
    data object SearchAll : RootDestination

    data object Settings : RootDestination
    data object AccountMenu : RootDestination
}

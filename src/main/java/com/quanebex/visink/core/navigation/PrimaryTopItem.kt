/*
 * Lists the top bar entries; Avatar is the only one offered when signed out.
 */
package com.quanebex.visink.core.navigation

enum class PrimaryTopItem { Home, Search, Mine, Avatar }

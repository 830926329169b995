/*
 * Lists the three primary destinations: Home, Search and Mine.
 */
package com.quanebex.visink.core.home

enum class HomePrimaryDestination {
  Home,
  Search,
  Mine,
}

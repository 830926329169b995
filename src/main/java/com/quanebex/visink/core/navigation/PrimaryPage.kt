/*
 * Lists the top-level pages that SelectPrimary and the top bar policy switch between.
 */
package com.quanebex.visink.core.navigation

enum class PrimaryPage { Home, Search, Mine, Settings }

/*
 * Direction applied to a library sort: ascending or descending.
 */
package com.quanebex.visink.core.library

enum class LibrarySortDirection { Ascending, Descending }

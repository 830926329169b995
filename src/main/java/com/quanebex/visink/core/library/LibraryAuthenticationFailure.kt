/*
 * Declares an empty marker type for library authentication failures.
 */
package com.quanebex.visink.core.library

interface LibraryAuthenticationFailure

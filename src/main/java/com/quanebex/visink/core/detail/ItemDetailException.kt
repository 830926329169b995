/*
 * Sealed set of unchecked item-detail errors, so a when can cover not-found, auth-required and
 * network cases exhaustively.
 */
package com.quanebex.visink.core.detail

sealed class ItemDetailException(message: String) : RuntimeException(message) {
    class NotFound : ItemDetailException("item not found")
    class AuthRequired : ItemDetailException("auth required")
    class Network(message: String = "network") : ItemDetailException(message)
}

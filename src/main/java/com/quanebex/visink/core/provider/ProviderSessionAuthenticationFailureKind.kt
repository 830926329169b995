/*
 * Sorts a failed authentication into rejected credentials or a connection problem.
 */
package com.quanebex.visink.core.provider

enum class ProviderSessionAuthenticationFailureKind {
    InvalidCredentials,
    Connection,
}

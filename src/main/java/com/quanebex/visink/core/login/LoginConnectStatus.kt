/*
 * Login connection state: idle, connecting, or failed with an error describing why.
 */
package com.quanebex.visink.core.login

sealed interface LoginConnectStatus {
    data object Idle : LoginConnectStatus

    data object Connecting : LoginConnectStatus

    data class Error(val error: LoginConnectionError) : LoginConnectStatus
}

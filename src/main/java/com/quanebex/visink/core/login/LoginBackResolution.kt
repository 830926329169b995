/*
 * Outcome of a back action on login: handled in place, or navigate back.
 */
package com.quanebex.visink.core.login

enum class LoginBackResolution {
    Consumed,
    NavigateBack,
}

package com.quanebex.visink.core.login

/**
 * Outcome of a submit: ignored while connecting, a field message token, or connecting.
 */
sealed interface LoginSubmitResolution {
    data object Ignored : LoginSubmitResolution
    data class FieldError(val message: String) : LoginSubmitResolution
    data object Connecting : LoginSubmitResolution
}

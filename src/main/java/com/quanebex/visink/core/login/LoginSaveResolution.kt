/*
 * Result of saving a login: a field error message, or the saved recent server.
 */
package com.quanebex.visink.core.login

import com.quanebex.visink.core.provider.RecentServer

sealed interface LoginSaveResolution {
    data class FieldError(val message: String) : LoginSaveResolution
    data class Saved(val recent: RecentServer) : LoginSaveResolution
}

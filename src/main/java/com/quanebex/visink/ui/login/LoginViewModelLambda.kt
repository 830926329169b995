package com.quanebex.visink.ui.login

// Lookup that never yields a server name.
internal class LoginViewModelLambda : suspend (String) -> String? {
    /**
     * The URL is ignored; every input, even empty, gives null.
     */
    override
    suspend operator fun invoke(serverUrl: String): String? = null
}

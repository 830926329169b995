package com.quanebex.visink.ui.login

// Lookup that never yields a server name.
internal class NoServerNameLookup : suspend (String) -> String? {
    /**
     * The URL is ignored; every input, even empty, gives null.
     */
    override
    suspend operator fun invoke(url: String): String? = null
}

/*
 * Exposes the public server name resolver's resolve method as a suspend URL-to-name function.
 */
package com.quanebex.visink.ui.login

import com.quanebex.visink.core.provider.ProviderPublicServerNameResolver

internal fun loginViewModelFactoryResolverReference(resolver: ProviderPublicServerNameResolver): suspend (String) -> String? =
    resolver::resolve

/*
 * Asks for a reload only when both identities are known and differ, and a null on either side
 * gives false.
 */
package com.quanebex.visink.core.provider

fun sessionRequiresSurfaceReload(
    boundIdentity: ProviderSessionIdentity?,
    currentIdentity: ProviderSessionIdentity?
): Boolean = boundIdentity != null && currentIdentity != null && boundIdentity != currentIdentity

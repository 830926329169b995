/*
 * Contract for checking a url's health; callers suspend until a status is returned.
 */
package com.quanebex.visink.core.account

interface AccountHealthChecker {
    suspend fun check(url: String): AccountHealthStatus
}
